/*
 * Holds a user id and a login session id; isCurrent needs a non-blank user id and both fields
 * equal.
 */
package com.brinobex.elderly.general.app

data class AccountRequestIdentity(
    val userId: String?,
    val loginSessionId: String?,
) {

    fun isCurrent(current: AccountRequestIdentity): Boolean {
        return !userId.isNullOrBlank() && this == current
    }
}
