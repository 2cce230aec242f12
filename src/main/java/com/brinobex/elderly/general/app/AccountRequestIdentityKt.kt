/*
 * Builds an AccountRequestIdentity from AppConfig's user id and the announcement session store,
 * taking the session id only from a "login" session of that same user and null otherwise.
 */
@file:JvmName("AccountRequestIdentityKt")

package com.brinobex.elderly.general.app

import com.brinobex.elderly.general.announcement.AnnouncementSessionStore

fun currentAccountRequestIdentity(): AccountRequestIdentity {
    val userId = AppConfig.userId
    // Only a login session that belongs to the current user counts.
    val session = AnnouncementSessionStore.session.value
        ?.takeIf {
            it.userId == userId && it.source == "login"
        }
        ?.id
    return AccountRequestIdentity(
        userId = userId,
        loginSessionId = session,
    )
}
