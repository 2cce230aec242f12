/*
 * Keeps the in-progress AI family role draft in MMKV key-value storage, tied to the user who saved
 * the role id. Nearly every load first calls loadRoleId, which returns null unless the stored
 * owner equals AppConfig.userId and a positive role id exists. So a draft saved by another account
 * stays hidden, and saved fields stay hidden until saveRoleId runs. The generation and post-share
 * keys also store a role id, so values left over from an earlier role are ignored. clear wipes
 * every key, owner included.
 */
package com.brinobex.elderly.general.app

import cn.velravel.common.util.MMKVUtils

object AiFamilyCreationStore {

    /**
     * This is the only save that records the owner; with no logged-in user the owner becomes
     * empty, which loadRoleId rejects as blank.
     */
    fun saveRoleId(roleId: Long) {
        MMKVUtils.put(KEY_ROLE_ID, roleId)
        MMKVUtils.put(KEY_ROLE_USER_ID, AppConfig.userId.orEmpty())
    }

    fun saveRelation(relation: Int) {
        MMKVUtils.put(KEY_RELATION, relation)
    }

    fun saveRelationText(relationText: String?) {
        // Null or blank input removes the key rather than storing an empty string, so
        // loadRelationText returns null.
        val text = relationText?.trim().orEmpty()
        if (text.isBlank()) {
            MMKVUtils.removeKey(KEY_RELATION_TEXT)
        } else {
            MMKVUtils.put(KEY_RELATION_TEXT, text)
        }
    }

    fun savePhotoUri(uri: String) {
        MMKVUtils.put(KEY_PHOTO_URI, uri)
    }

    fun loadPhotoUri(): String? {
        // Gated on loadRoleId, like the other field loads, so a photo saved before saveRoleId or
        // under another user is not returned.
        if (loadRoleId() == null) return null
        return MMKVUtils.getString(KEY_PHOTO_URI).takeIf { it.isNotBlank() }
    }

    fun saveCallName(callName: String) {
        // A blank name is still written, but loadCallName treats blank as absent.
        MMKVUtils.put(KEY_CALL_NAME, callName.trim())
    }

    fun loadCallName(): String? {
        if (loadRoleId() == null) return null
        return MMKVUtils.getString(KEY_CALL_NAME).takeIf { it.isNotBlank() }
    }

    fun saveCallRole(callRole: String?) {
        val text = callRole?.trim().orEmpty()
        if (text.isBlank()) {
            MMKVUtils.removeKey(KEY_CALL_ROLE)
        } else {
            MMKVUtils.put(KEY_CALL_ROLE, text)
        }
    }

    fun loadCallRole(): String? {
        if (loadRoleId() == null) return null
        return MMKVUtils.getString(KEY_CALL_ROLE).takeIf { it.isNotBlank() }
    }

    fun saveAge(age: Int?) {
        // Out-of-range input clears any earlier age; for example 0 or 130 removes the key instead
        // of keeping the old value.
        if (age == null || age !in 1..120) {
            MMKVUtils.removeKey(KEY_AGE)
        } else {
            MMKVUtils.put(KEY_AGE, age)
        }
    }

    fun loadAge(): Int? {
        if (loadRoleId() == null) return null
        // The range is checked again on read, so a stored value outside 1..120 comes back as null.
        return MMKVUtils.getInt(KEY_AGE).takeIf { it in 1..120 }
    }

    /** 性别仅保存 1、2 两个取值，其余清除。 */
    fun saveGender(gender: Int?) {
        if (gender == null || gender !in 1..2) {
            MMKVUtils.removeKey(KEY_GENDER)
        } else {
            MMKVUtils.put(KEY_GENDER, gender)
        }
    }

    fun loadGender(): Int? {
        if (loadRoleId() == null) return null
        return MMKVUtils.getInt(KEY_GENDER).takeIf { it in 1..2 }
    }

    fun saveVoiceId(voiceId: Long?) {
        // Zero or negative ids clear the key, and loadVoiceId treats them as absent.
        if (voiceId == null || voiceId <= 0L) {
            MMKVUtils.removeKey(KEY_VOICE_ID)
        } else {
            MMKVUtils.put(KEY_VOICE_ID, voiceId)
        }
    }

    fun loadVoiceId(): Long? {
        if (loadRoleId() == null) return null
        return MMKVUtils.getLong(KEY_VOICE_ID).takeIf { it > 0L }
    }

    /** 同时清除本地照片路径与已提交的照片 URL。 */
    fun clearPhotoState() {
        MMKVUtils.removeKey(KEY_PHOTO_URI)
        MMKVUtils.removeKey(KEY_SUBMITTED_PHOTO_URL)
    }

    fun clearSubmittedPhotoUrl() {
        MMKVUtils.removeKey(KEY_SUBMITTED_PHOTO_URL)
    }

    fun saveSubmittedPhotoUrl(url: String) {
        MMKVUtils.put(KEY_SUBMITTED_PHOTO_URL, url)
    }

    fun loadSubmittedPhotoUrl(): String? {
        if (loadRoleId() == null) return null
        // A stored value that does not begin with "http" is treated as absent.
        return MMKVUtils.getString(KEY_SUBMITTED_PHOTO_URL).takeIf { it.startsWith("http") }
    }

    fun saveAvatarReady(ready: Boolean) {
        MMKVUtils.put(KEY_AVATAR_READY, ready)
    }

    /**
     * Unlike the other loads this is not gated on loadRoleId or the owner, and it returns false
     * when the key is unset.
     */
    fun loadAvatarReady(): Boolean = MMKVUtils.getBoolean(KEY_AVATAR_READY, false)

    fun saveGenerateStartedAt(startedAt: Long = System.currentTimeMillis()) {
        // Does nothing when there is no current role; the role id is saved with the time so later
        // reads can tell which role it belongs to.
        val roleId = loadRoleId() ?: return
        MMKVUtils.put(KEY_GENERATE_ROLE_ID, roleId)
        MMKVUtils.put(KEY_GENERATE_STARTED_AT, startedAt)
    }

    fun loadGenerateStartedAt(): Long? {
        val roleId = loadRoleId() ?: return null
        // Example: generation started while the role id was 5, and later the role id is 7; 5 != 7,
        // so null is returned and the old time is ignored.
        if (MMKVUtils.getLong(KEY_GENERATE_ROLE_ID) != roleId) return null
        return MMKVUtils.getLong(KEY_GENERATE_STARTED_AT).takeIf { it > 0L }
    }

    fun clearGenerateStartedAt() {
        MMKVUtils.removeKey(KEY_GENERATE_ROLE_ID)
        MMKVUtils.removeKey(KEY_GENERATE_STARTED_AT)
    }

    fun markGenerateRequested() {
        // No current role means nothing is marked.
        val roleId = loadRoleId() ?: return
        MMKVUtils.put(KEY_GENERATE_REQUESTED_ROLE_ID, roleId)
    }

    fun loadGenerateRequestedRoleId(): Long? {
        val roleId = loadRoleId() ?: return null
        // Returns the marked id only when it equals the current role id, so a mark left by an
        // earlier role reads as null.
        return MMKVUtils.getLong(KEY_GENERATE_REQUESTED_ROLE_ID)
            .takeIf { it == roleId }
    }

    fun clearGenerateRequested() {
        MMKVUtils.removeKey(KEY_GENERATE_REQUESTED_ROLE_ID)
    }

    fun saveStartedFromList(startedFromList: Boolean) {
        MMKVUtils.put(KEY_STARTED_FROM_LIST, startedFromList)
    }

    fun loadStartedFromList(): Boolean? {
        // Null when there is no current role; otherwise the stored flag, false if never saved.
        return loadRoleId()?.let { MMKVUtils.getBoolean(KEY_STARTED_FROM_LIST, false) }
    }

    fun markPostShareHomeNavigation() {
        // Stores the current role id for consumePostShareHomeRoleId to read once.
        val roleId = loadRoleId() ?: return
        MMKVUtils.put(KEY_POST_SHARE_HOME_ROLE_ID, roleId)
    }

    fun consumePostShareHomeRoleId(): Long? {
        val ownerUserId = MMKVUtils.getString(KEY_ROLE_USER_ID)
        // Checks the owner only, not KEY_ROLE_ID, so this still works if the role id key was
        // removed while the owner key remains.
        if (ownerUserId.isBlank() || ownerUserId != AppConfig.userId.orEmpty()) return null
        val roleId = MMKVUtils.getLong(KEY_POST_SHARE_HOME_ROLE_ID).takeIf { it > 0L } ?: return null
        // Removing the key makes this one-shot: a second call returns null until
        // markPostShareHomeNavigation runs again.
        MMKVUtils.removeKey(KEY_POST_SHARE_HOME_ROLE_ID)
        return roleId
    }

    fun loadRoleId(): Long? {
        val ownerUserId = MMKVUtils.getString(KEY_ROLE_USER_ID)
        // This owner check is the gate for all draft reads; after a user switch it returns null
        // even though the old keys remain.
        if (ownerUserId.isBlank() || ownerUserId != AppConfig.userId.orEmpty()) return null
        return MMKVUtils.getLong(KEY_ROLE_ID).takeIf { it > 0L }
    }

    fun loadRelation(): Int? {
        if (loadRoleId() == null) return null
        // Only relation codes 1 to 10 are returned; other values read as absent.
        return MMKVUtils.getInt(KEY_RELATION).takeIf { it in 1..10 }
    }

    fun loadRelationText(): String? {
        if (loadRoleId() == null) return null
        return MMKVUtils.getString(KEY_RELATION_TEXT).takeIf { it.isNotBlank() }
    }

    fun clear() {
        MMKVUtils.removeKey(KEY_ROLE_ID)
        MMKVUtils.removeKey(KEY_RELATION)
        MMKVUtils.removeKey(KEY_RELATION_TEXT)
        MMKVUtils.removeKey(KEY_PHOTO_URI)
        MMKVUtils.removeKey(KEY_CALL_NAME)
        MMKVUtils.removeKey(KEY_CALL_ROLE)
        MMKVUtils.removeKey(KEY_AGE)
        MMKVUtils.removeKey(KEY_GENDER)
        MMKVUtils.removeKey(KEY_VOICE_ID)
        MMKVUtils.removeKey(KEY_SUBMITTED_PHOTO_URL)
        MMKVUtils.removeKey(KEY_AVATAR_READY)
        MMKVUtils.removeKey(KEY_GENERATE_ROLE_ID)
        MMKVUtils.removeKey(KEY_GENERATE_STARTED_AT)
        MMKVUtils.removeKey(KEY_GENERATE_REQUESTED_ROLE_ID)
        MMKVUtils.removeKey(KEY_POST_SHARE_HOME_ROLE_ID)
        MMKVUtils.removeKey(KEY_STARTED_FROM_LIST)
        // Removing the owner key makes every gated load return null even if a key is ever left
        // behind.
        MMKVUtils.removeKey(KEY_ROLE_USER_ID)
    }

    /**
     * Renaming any key string leaves data stored under the old name unreadable.
     */
    private const val KEY_ROLE_ID = "ai_family_role_id"
    private const val KEY_RELATION = "ai_family_relation"
    private const val KEY_RELATION_TEXT = "ai_family_relation_text"
    private const val KEY_PHOTO_URI = "ai_family_photo_uri"
    private const val KEY_CALL_NAME = "ai_family_call_name"
    private const val KEY_CALL_ROLE = "ai_family_call_role"
    private const val KEY_AGE = "ai_family_age"
    private const val KEY_GENDER = "ai_family_gender"
    private const val KEY_VOICE_ID = "ai_family_voice_id"
    private const val KEY_SUBMITTED_PHOTO_URL = "ai_family_submitted_photo_url"
    private const val KEY_AVATAR_READY = "ai_family_avatar_ready"
    private const val KEY_GENERATE_ROLE_ID = "ai_family_generate_role_id"
    private const val KEY_GENERATE_STARTED_AT = "ai_family_generate_started_at"
    private const val KEY_GENERATE_REQUESTED_ROLE_ID = "ai_family_generate_requested_role_id"
    private const val KEY_POST_SHARE_HOME_ROLE_ID = "ai_family_post_share_home_role_id"
    private const val KEY_STARTED_FROM_LIST = "ai_family_started_from_list"
    private const val KEY_ROLE_USER_ID = "ai_family_role_user_id"
}
