/*
 * Caches the digital-role list, the chosen role id and the set of role video URLs in MMKV, tagged
 * with the owning user id. The list, role id and URL reads compare that tag with AppConfig's
 * current user and return nothing on a mismatch, so these reads never serve another account's
 * cache.
 */
package com.brinobex.elderly.general.app

import cn.velravel.common.util.MMKVUtils
import com.blankj.utilcode.util.GsonUtils
import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.api.DigitalRolesData

object DigitalRoleStore {

    /**
     * Skipped when no user is signed in, since the cache could not be tagged.
     */
    fun save(data: DigitalRolesData) {
        val userId = AppConfig.getUserId().orEmpty()
        if (userId.isBlank()) return
        MMKVUtils.put("digital_roles", GsonUtils.toJson(data))
        MMKVUtils.put("digital_roles_user_id", userId)
    }

    fun saveSelectedRoleId(roleId: Int) {
        MMKVUtils.put("digital_role_id", roleId)
    }

    /**
     * The previous set must be read before saving, because saving overwrites it. The result is
     * what DigitalVideoManifest.staleUrls derives from the old and new sets, and is empty when no
     * user is signed in.
     */
    fun updateVideoUrls(urls: Set<String>): Set<String> {
        val userId = AppConfig.getUserId().orEmpty()
        if (userId.isBlank()) return emptySet()
        val previous = loadVideoUrls(userId)
        saveVideoUrls(urls)
        return DigitalVideoManifest.staleUrls(previous, urls)
    }

    fun load(): DigitalRolesData? {
        val cachedUserId = MMKVUtils.getString("digital_roles_user_id")
        val currentUserId = AppConfig.getUserId().orEmpty()
        if (currentUserId.isBlank() || cachedUserId != currentUserId) return null
        // A parse failure or a list without items counts as no cache.
        return runCatching {
            GsonUtils.fromJson(MMKVUtils.getString("digital_roles"), DigitalRolesData::class.java)
        }.getOrNull()?.takeIf { !it.items.isNullOrEmpty() }
    }

    fun loadSelectedRoleId(): Int? {
        val cachedUserId = MMKVUtils.getString("digital_roles_user_id")
        val currentUserId = AppConfig.getUserId().orEmpty()
        if (currentUserId.isBlank() || cachedUserId != currentUserId) return null
        // Values of zero or below count as no selection.
        return MMKVUtils.getInt("digital_role_id").takeIf { it > 0 }
    }

    fun loadSelectedRole(): DigitalRoleItem? {
        val roles = load() ?: return null
        // A locally chosen id wins over the server's selectedRoleId; the result is null if the id
        // matches no item.
        val selectedId = loadSelectedRoleId() ?: roles.selectedRoleId ?: return null
        return roles.items?.firstOrNull { it.id == selectedId }
    }

    private fun saveVideoUrls(urls: Set<String>) {
        val userId = AppConfig.getUserId().orEmpty()
        MMKVUtils.put("digital_role_video_urls", GsonUtils.toJson(urls.toTypedArray()))
        MMKVUtils.put("digital_roles_user_id", userId)
    }

    private fun loadVideoUrls(userId: String): Set<String> {
        if (MMKVUtils.getString("digital_roles_user_id") != userId) return emptySet()
        return runCatching {
            GsonUtils.fromJson(
                MMKVUtils.getString("digital_role_video_urls"),
                Array<String>::class.java
            )
        }.getOrNull()?.toSet().orEmpty()
    }

    fun clear() {
        MMKVUtils.removeKey("digital_roles")
        MMKVUtils.removeKey("digital_roles_user_id")
        MMKVUtils.removeKey("digital_role_id")
        MMKVUtils.removeKey("digital_role_video_urls")
    }
}
