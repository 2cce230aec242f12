/*
 * Keeps one AI chat session id per numeric elderly user, persisted in MMKV under a prefixed key.
 * getOrCreate reuses a stored id or asks ElderlyChatApi for a new session, while recreate always
 * asks for a new one; both run under a single Mutex so concurrent callers cannot create duplicate
 * sessions.
 */
package com.brinobex.elderly.general.api

import cn.velravel.common.util.MMKVUtils
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ElderlyAiSessionManager {
    private const val KEY_PREFIX = "elderly_ai_session_"
    private val mutex = Mutex()

    suspend fun getOrCreate(userId: String?): ElderlyChatSessionData {
        mutex.withLock {
            val normalizedUserId = requireElderlyAiUserId(userId)
            // A stored blank string counts as no session, so the server is asked for a new one.
            MMKVUtils.getString(KEY_PREFIX + normalizedUserId)
                .takeIf { it.isNotBlank() }
                ?.let { return ElderlyChatSessionData(it, normalizedUserId) }
            return create(normalizedUserId)
        }
    }

    /**
     * Skips the stored id entirely; the new session then overwrites it.
     */
    suspend fun recreate(userId: String?): ElderlyChatSessionData =
        mutex.withLock { create(userId) }

    private suspend fun create(userId: String?): ElderlyChatSessionData {
        val normalizedUserId = requireElderlyAiUserId(userId)
        return ElderlyChatApi.createAiSession(normalizedUserId).also {
            // Passing the nullable userId compiles because the contract on requireElderlyAiUserId
            // smart-casts it to non-null.
            updateSessionId(userId, it.sessionId)
        }
    }

    fun updateSessionId(userId: String, sessionId: String?) {
        val normalizedUserId = requireElderlyAiUserId(userId)
        // A null or blank session id is not stored, so the next getOrCreate creates a session
        // again.
        sessionId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { MMKVUtils.put(KEY_PREFIX + normalizedUserId, it) }
    }
}
