/*
 * Holds an agreement's title and link, with body text defaulting to empty.
 */
package com.brinobex.elderly.general.ui.login

internal data class LoginAgreementDocument(
    val title: String,
    val url: String,
    val content: String = ""
)
