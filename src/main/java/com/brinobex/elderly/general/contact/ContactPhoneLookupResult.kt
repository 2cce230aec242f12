/*
 * The outcome of looking a contact's phone number up by name in the device's contacts: the one
 * number found, or why there is none.
 */
package com.brinobex.elderly.general.contact

sealed class ContactPhoneLookupResult {
    data class Found(val number: String) : ContactPhoneLookupResult()
    data object PermissionDenied : ContactPhoneLookupResult()
    data object NotFound : ContactPhoneLookupResult()
    data object ReadFailed : ContactPhoneLookupResult()
}
