/*
 * Keeps one chat session id per user in MMKV and creates sessions through ElderlyChatApi when none
 * is stored. getOrCreate and recreate share one mutex, so concurrent callers can't both create a
 * session; updateSessionId writes without it.
 */
package com.brinobex.elderly.general.api

import cn.velravel.common.util.MMKVUtils
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Session Manager with concurrent protection
 */
object ElderlyChatSessionManager {
  private const val KEY_PREFIX = "elderly_chat_session_"
  private val mutex = Mutex()

  suspend fun getOrCreate(userId: String): ElderlyChatSessionData {
    mutex.withLock {
      val key = KEY_PREFIX + userId
      val sessionId = MMKVUtils.getString(key)
      // A blank stored value counts as missing, so a new session is created.
      if (sessionId.isNotBlank()) {
        return ElderlyChatSessionData(sessionId = sessionId, userId = userId)
      }
      val created = ElderlyChatApi.createSession(userId)
      MMKVUtils.put(key, created.sessionId)
      return created
    }
  }

  suspend fun recreate(userId: String): ElderlyChatSessionData {
    mutex.withLock {
      val created = ElderlyChatApi.createSession(userId)
      MMKVUtils.put(KEY_PREFIX + userId, created.sessionId)
      return created
    }
  }

  fun updateSessionId(userId: String, sessionId: String?) {
    // Null, empty or whitespace-only ids are ignored and the stored id is kept.
    val normalized = sessionId?.trim()?.takeIf { it.isNotBlank() } ?: return
    MMKVUtils.put(KEY_PREFIX + userId, normalized)
  }
}
