/*
 * Groups the privacy policy and user agreement entries, either of which may be null.
 */
package com.brinobex.elderly.general.api

data class AgreementsData(
    val privacy: AgreementItem? = null,
    val agreement: AgreementItem? = null,

)
