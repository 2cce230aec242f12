/*
 * One agreement entry whose title, url and content are all optional and default to null.
 */
package com.brinobex.elderly.general.api

data class AgreementItem(
    val title: String? = null,
    val url: String? = null,
    val content: String? = null,

)
