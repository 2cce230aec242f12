/*
 * Holds the announcement session of the signed-in user: login starts a new "login" session with
 * its own id, logout ends it, and markStartupHandled records the startup keys already announced
 * in this session so each is announced once.
 */
package com.brinobex.elderly.general.announcement

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class AnnouncementSession(
    val id: String,
    val userId: String,
    val source: String,
    val handledStartupKeys: Set<String> = emptySet(),
)

object AnnouncementSessionStore {
    private val _session = MutableStateFlow<AnnouncementSession?>(null)
    val session: StateFlow<AnnouncementSession?> = _session.asStateFlow()

    fun login(userId: String) {
        _session.value = AnnouncementSession(id = UUID.randomUUID().toString(), userId = userId, source = "login")
    }

    fun logout() {
        _session.value = null
    }

    fun markStartupHandled(key: String) {
        _session.update { it?.copy(handledStartupKeys = it.handledStartupKeys + key) }
    }
}
