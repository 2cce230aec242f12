/*
 * Keeps the signed-in session on the device: the token goes to SecureTokenStore, while its expiry,
 * the user record as JSON and the channel-code binding go to MMKV. Login writes the token, then
 * the expiry, then the user. isLogin and shouldRefreshToken compare these values with the current
 * clock. Incomplete or expired state is wiped as a whole by clearLogin, and every user write or
 * removal pushes the current user id to UmengInitializer.
 */
package com.brinobex.elderly.general.app

import cn.velravel.common.util.MMKVUtils
import com.blankj.utilcode.util.GsonUtils
import com.brinobex.elderly.general.announcement.AnnouncementSessionStore
import com.brinobex.elderly.general.api.AuthSessionManager
import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.LoginData
import com.brinobex.elderly.general.api.UserInfo

object AppConfig {

    /**
     * Refresh becomes due once the token is within this many milliseconds, one day, of its expiry.
     */
    private const val TOKEN_REFRESH_WINDOW_MS = 24 * 60 * 60 * 1000L

    /**
     * Reading this has a side effect: a blank token, a passed expiry or no valid stored user
     * clears the whole session before false is returned.
     */
    val isLogin: Boolean
        get() {
            if (hasValidLoginSession(
                    token = getToken(),
                    expiresAt = getTokenExpiresAt(),
                    now = System.currentTimeMillis(),
                    hasUserInfo = getUserInfo() != null
                )
            ) {
                return true
            }
            clearLogin()
            return false
        }

    fun getToken(): String = SecureTokenStore.getToken("auth_token")

    // Property forms of the getters, as most callers read them.
    val token: String @JvmName("tokenValue") get() = getToken()
    val userId: String? @JvmName("userIdValue") get() = getUserId()
    val userInfo: UserInfo? @JvmName("userInfoValue") get() = getUserInfo()
    val channelCodeValue: String? @JvmName("channelCodeValueProperty") get() = getChannelCodeValue()
    val channelCodeDisplayName: String? @JvmName("channelCodeDisplayNameProperty") get() = getChannelCodeDisplayName()

    // The family and person-role ids MainActivity reads at start; 0 while none is stored.
    val familyId: Long get() = MMKVUtils.getLong("family_id")
    val personRoleId: Long get() = MMKVUtils.getLong("person_role_id")

    /**
     * Prefers the trimmed userId and falls back to the numeric id as text, e.g. userId " " with id
     * 42 gives "42"; null when no valid user is stored.
     */
    fun getUserId(): String? {
        val user = getUserInfo() ?: return null
        user.userId?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return user.id?.toString()
    }

    /**
     * True from one day before the stored expiry onwards, e.g. an expiry 10 hours away already
     * qualifies; a missing expiry reads as 0 and never qualifies.
     */
    fun shouldRefreshToken(): Boolean = shouldRefreshToken(
        token = getToken(),
        expiresAt = getTokenExpiresAt(),
        now = System.currentTimeMillis(),
        refreshWindowMs = TOKEN_REFRESH_WINDOW_MS
    )

    /**
     * Replaces only the token and expiry and keeps the stored user. A failed token save returns
     * false before the expiry is written.
     */
    fun updateToken(token: String?, expiresIn: Int?): Boolean {
        val normalizedToken = token.orEmpty().trim()
        val expiresAt = calculateTokenExpiresAt(expiresIn)
        if (normalizedToken.isBlank() || expiresAt <= 0L) return false
        if (!SecureTokenStore.saveToken(normalizedToken, "auth_token")) return false
        MMKVUtils.put("auth_token_expires_at", expiresAt)
        return true
    }

    /**
     * A blank token or missing expiry clears everything. On success the previous user is always
     * removed, and a response user is stored only if it has an id or a non-blank userId; without
     * one, the next isLogin read ends the session.
     */
    fun setLoginData(loginData: LoginData): Boolean {
        val token = loginData.token.orEmpty().trim()
        val resolvedExpiresAt = calculateTokenExpiresAt(loginData.expiresIn)
        val resolvedUser = loginData.user
        if (token.isBlank() || resolvedExpiresAt <= 0L) {
            clearLogin()
            return false
        }
        if (!SecureTokenStore.saveToken(token, "auth_token")) {
            clearLogin()
            return false
        }
        MMKVUtils.put("auth_token_expires_at", resolvedExpiresAt)
        clearUserInfo()
        resolvedUser
            ?.takeIf(::hasValidUserIdentity)
            ?.let(::setUserInfo)
        AuthSessionManager.onLoginSucceeded()
        return true
    }

    /**
     * Parse errors and records with neither identity give null instead of throwing.
     */
    fun getUserInfo(): UserInfo? {
        return runCatching {
            GsonUtils.fromJson(MMKVUtils.getString("user_info"), UserInfo::class.java)
                ?.takeIf(::hasValidUserIdentity)
        }.getOrNull()
    }

    fun getChannelCodeDisplayName(): String? {
        return MMKVUtils.getString("channel_code_display_name").trim().takeIf { it.isNotBlank() }
    }

    fun getChannelCodeValue(): String? {
        return MMKVUtils.getString("channel_code_value").trim().takeIf { it.isNotBlank() }
    }

    fun setChannelCodeDisplayName(value: String?) {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) {
            MMKVUtils.removeKey("channel_code_display_name")
            return
        }
        MMKVUtils.put("channel_code_display_name", trimmed)
    }

    /**
     * Code and name are kept as a pair: if either is blank after trimming, both keys are removed.
     */
    fun setChannelCodeBinding(channelCode: String?, displayName: String?) {
        val normalizedCode = channelCode?.trim().orEmpty()
        val normalizedName = displayName?.trim().orEmpty()
        if (normalizedCode.isBlank() || normalizedName.isBlank()) {
            MMKVUtils.removeKey("channel_code_value")
            MMKVUtils.removeKey("channel_code_display_name")
            return
        }
        MMKVUtils.put("channel_code_value", normalizedCode)
        MMKVUtils.put("channel_code_display_name", normalizedName)
    }

    private fun setUserInfo(userInfo: UserInfo) {
        // The JSON is written first so that getUserId inside the sync reads the new user.
        MMKVUtils.put("user_info", GsonUtils.toJson(userInfo))
        UmengInitializer.syncAccount(getUserId())
    }

    fun updateProfileAvatar(avatarId: Int, avatarName: String? = null): Boolean {
        val currentUser = getUserInfo() ?: return false
        setUserInfo(currentUser.withProfileAvatar(avatarId, avatarName))
        return true
    }

    // Non-null (and for strings non-blank) profile values override the stored user.
    fun updatePersonalInfo(profile: ElderProfileData): Boolean {
        // With no stored user an empty UserInfo is the base, so the profile alone must supply id
        // or userId, or nothing is saved.
        val currentUser = getUserInfo() ?: UserInfo()
        val updatedUser = currentUser.copy(
            id = profile.id ?: currentUser.id,
            userId = profile.userId.orEmpty().ifBlank { currentUser.userId },
            name = profile.name.orEmpty().ifBlank { currentUser.name },
            userName = profile.userName.orEmpty().ifBlank { currentUser.userName },
            phone = profile.phone.orEmpty().ifBlank { currentUser.phone },
            userMobile = profile.userMobile.orEmpty().ifBlank { currentUser.userMobile },
            age = profile.age ?: currentUser.age,
            sex = profile.sex ?: currentUser.sex,
            gender = profile.gender.orEmpty().ifBlank { currentUser.gender },
            birthday = profile.birthday.orEmpty().ifBlank { currentUser.birthday },
            agencyId = profile.agencyId ?: currentUser.agencyId,
            institution = profile.institution.orEmpty().ifBlank { currentUser.institution },
            team = profile.team.orEmpty().ifBlank { currentUser.team },
            avatarName = profile.avatarName.orEmpty().ifBlank { currentUser.avatarName },
            interestIds = profile.interestIds ?: currentUser.interestIds,
            hasProfile = profile.hasProfile ?: currentUser.hasProfile,
            avatarId = profile.avatarId ?: currentUser.avatarId,
            channelBound = profile.channelBound ?: currentUser.channelBound,
            channelCode = profile.channelCode.orEmpty().ifBlank { currentUser.channelCode },
            promoterName = profile.promoterName.orEmpty().ifBlank { currentUser.promoterName },
            promoterType = profile.promoterType ?: currentUser.promoterType
        )
        if (!hasValidUserIdentity(updatedUser)) return false
        setUserInfo(updatedUser)
        return true
    }

    /**
     * Also drops the channel-code binding and ends the announcement session, so no state of the
     * old account is left.
     */
    fun clearLogin() {
        SecureTokenStore.clear("auth_token")
        MMKVUtils.removeKey("auth_token_expires_at")
        clearUserInfo()
        MMKVUtils.removeKey("channel_code_value")
        MMKVUtils.removeKey("channel_code_display_name")
        AnnouncementSessionStore.logout()
    }

    private fun clearUserInfo() {
        MMKVUtils.removeKey("user_info")
        UmengInitializer.syncAccount(null)
    }

    private fun getTokenExpiresAt(): Long = MMKVUtils.getLong("auth_token_expires_at")

    /**
     * expiresIn is in seconds: 7200 gives now plus 7,200,000 ms. Null, zero or negative gives 0,
     * which callers reject.
     */
    private fun calculateTokenExpiresAt(expiresIn: Int?): Long =
        expiresIn?.takeIf { it > 0 }?.let { System.currentTimeMillis() + it * 1000L } ?: 0L

    private fun hasValidUserIdentity(userInfo: UserInfo?): Boolean =
        userInfo?.id != null || !userInfo?.userId.isNullOrBlank()
}
