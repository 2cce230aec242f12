/*
 * Prevents the same scene opening from being submitted twice for a user. tryBegin rejects scenes
 * already persisted for that user and claims an in-memory userId|sceneId slot. Callers then call
 * markSubmitted on success and finish to release the slot. Storage holds one user's set at a time,
 * so any other user id reads as empty.
 */
package com.brinobex.elderly.general.app

import cn.velravel.common.util.MMKVUtils

import com.blankj.utilcode.util.GsonUtils

import java.util.concurrent.ConcurrentHashMap

object SceneOpeningSubmitStore {
    private const val KEY_SUBMITTED = "scene_opening_submitted"
    private const val KEY_USER_ID = "scene_opening_submitted_user_id"
    private val submitting = ConcurrentHashMap.newKeySet<String>()

    fun tryBegin(userId: String, sceneId: String): Boolean {
        if (userId.isBlank() || sceneId.isBlank()) return false
        if (isSubmitted(userId, sceneId)) return false
        // add returns false when the slot is already held, so concurrent attempts for the same
        // pair get only one true.
        return submitting.add("$userId|$sceneId")
    }

    fun finish(userId: String, sceneId: String) {
        submitting.remove("$userId|$sceneId")
    }

    fun isSubmitted(userId: String, sceneId: String): Boolean {
        return loadSubmitted(userId).contains(sceneId)
    }

    @Synchronized
    fun markSubmitted(userId: String, sceneId: String) {
        if (userId.isBlank()) return
        // For a new user loadSubmitted returned empty, so this write replaces the previous user's
        // set entirely.
        val submitted = loadSubmitted(userId) + sceneId
        MMKVUtils.put(KEY_SUBMITTED, GsonUtils.toJson(submitted.toTypedArray()))
        MMKVUtils.put(KEY_USER_ID, userId)
    }

    fun clear() {
        MMKVUtils.removeKey(KEY_SUBMITTED)
        MMKVUtils.removeKey(KEY_USER_ID)
    }

    private fun loadSubmitted(userId: String): Set<String> {
        if (userId.isBlank() || MMKVUtils.getString(KEY_USER_ID) != userId) return emptySet()
        // Absent or unparseable JSON yields an empty set.
        return runCatching {
            GsonUtils.fromJson(MMKVUtils.getString(KEY_SUBMITTED), Array<String>::class.java)?.toSet()
        }.getOrNull().orEmpty()
    }
}
