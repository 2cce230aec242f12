/*
 * Starts the JPush SDK once per process and keeps the device's registration ID in sync with the
 * server for the logged-in user. initialize sets up the SDK and then feeds the current ID into
 * uploadRegistrationId, which the receiver's registration callback also calls. That method caches
 * the trimmed ID in MMKV. It uploads the ID on an IO coroutine only when privacy consent exists, a
 * user is logged in, and the stored "userId:registrationId" key differs. The login flow can call
 * markRegistrationIdUploadedForCurrentUser to record that key without a network call.
 */
package com.brinobex.elderly.general.push

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object JPushInitializer {
    /**
     * Written only inside the synchronized initialize; volatile so uploadCurrentRegistrationId
     * sees the write without taking the lock.
     */
    @Volatile
    private var initialized = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later uploads can still
     * launch.
     */
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    internal fun initialize(context: Context): Boolean {
        val appContext = context.applicationContext
        // A repeat call still returns true and retries the upload, which covers a user who logs in
        // after the first initialization.
        if (initialized) {
            logI("极光推送已初始化，跳过重复初始化", TAG)
            uploadCurrentRegistrationId(appContext)
            return true
        }

        if (!shouldInitializeJPush("YOUR_JPUSH_APP_KEY")) {
            logI("未配置极光 AppKey，暂不初始化极光推送", TAG)
            return false
        }

        JPushInterface.setDebugMode(false)
        JCollectionAuth.setAuth(appContext, true)
        JPushInterface.init(appContext)

        JPushInterface.setNotificationCallBackEnable(appContext, true)
        initialized = true

        // If this is still blank, uploadRegistrationId skips it; the receiver's registration
        // callback is the other way in.
        val registrationId = JPushInterface.getRegistrationID(appContext)
        logI("极光推送初始化完成，channel=default，registrationId=$registrationId", TAG)
        uploadRegistrationId(appContext, registrationId)
        return true
    }

    private fun uploadCurrentRegistrationId(context: Context) {
        val appContext = context.applicationContext
        if (!initialized) return
        uploadRegistrationId(appContext, JPushInterface.getRegistrationID(appContext))
    }

    fun getCachedRegistrationId(): String? {
        return normalizeJPushRegistrationId(MMKVUtils.getString(KEY_CURRENT_REGISTRATION_ID))
    }

    /**
     * Stores the same key that a successful upload would, so the next upload for this user and ID
     * is skipped; a blank ID records nothing.
     */
    fun markRegistrationIdUploadedForCurrentUser(registrationId: String?) {
        val normalizedId = normalizeJPushRegistrationId(registrationId) ?: return
        cacheRegistrationId(normalizedId)
        val userId = AppConfig.getUserId() ?: ""
        MMKVUtils.put(KEY_LAST_UPLOADED_REGISTRATION_ID, buildJPushRegistrationUploadKey(userId, normalizedId))
        logI("登录接口已携带极光注册 ID，记录上报状态：$normalizedId", TAG)
    }

    fun uploadRegistrationId(context: Context, registrationId: String?) {
        // 极光注册 ID 会在初始化和注册回调中重复出现，这里集中兜住隐私/登录/重复上报边界。
        if (!PrivacyConsentManager.hasConsent(context)) return
        val normalizedId = normalizeJPushRegistrationId(registrationId)
        if (normalizedId == null) {
            logI("极光注册 ID 为空，跳过上报", TAG)
            return
        }
        // Cached before the login check, so getCachedRegistrationId returns the ID even while no
        // user is logged in.
        cacheRegistrationId(normalizedId)
        val isLogin = AppConfig.isLogin
        val userId = AppConfig.getUserId() ?: ""
        val lastUploadedKey = MMKVUtils.getString(KEY_LAST_UPLOADED_REGISTRATION_ID)
        if (!shouldUploadJPushRegistrationId(
                isLoggedIn = isLogin,
                userId = userId,
                registrationId = normalizedId,
                lastUploadedKey = lastUploadedKey
            )
        ) {
            if (!isLogin) {
                logI("用户未登录，暂不上报极光注册 ID", TAG)
            } else {
                logI("极光注册 ID 已上报，跳过重复上报：$normalizedId", TAG)
            }
            return
        }

        val uploadKey = buildJPushRegistrationUploadKey(userId, normalizedId)
        uploadScope.launch {
            runCatching {
                ApiService.uploadPushRegistrationId(normalizedId)
            }.onSuccess {
                // The key is written only on success, so a failed upload is tried again on the
                // next call for the same user and ID.
                MMKVUtils.put(KEY_LAST_UPLOADED_REGISTRATION_ID, uploadKey)
                logI("极光注册 ID 上报成功：$normalizedId", TAG)
            }.onFailure {
                logE("极光注册 ID 上报失败：${it.message}", TAG)
            }
        }
    }

    private fun cacheRegistrationId(registrationId: String) {
        MMKVUtils.put(KEY_CURRENT_REGISTRATION_ID, registrationId)
    }
}


fun normalizeJPushRegistrationId(registrationId: String?): String? {
    return registrationId?.trim()?.takeIf { it.isNotBlank() }
}

@JvmName("normalizedJPushRegistrationId")
fun String?.normalizeJPushRegistrationId(): String? = normalizeJPushRegistrationId(this)

fun shouldInitializeJPush(appKey: String): Boolean {
    return appKey.isNotBlank()
}

fun buildJPushRegistrationUploadKey(userId: String, registrationId: String): String {
    return "$userId:$registrationId"
}

/**
 * Example: user "42" with ID " abc " normalizes to the key "42:abc". A stored "42:abc" blocks the
 * upload, while user "7" gives "7:abc" and allows it.
 */
fun shouldUploadJPushRegistrationId(
    isLoggedIn: Boolean,
    userId: String,
    registrationId: String?,
    lastUploadedKey: String?
): Boolean {
    val normalizedId = normalizeJPushRegistrationId(registrationId) ?: return false
    if (!isLoggedIn || userId.isBlank()) return false
    return lastUploadedKey != buildJPushRegistrationUploadKey(userId, normalizedId)
}

private const val KEY_LAST_UPLOADED_REGISTRATION_ID = "jpush_last_uploaded_registration_id"

private const val KEY_CURRENT_REGISTRATION_ID = "jpush_current_registration_id"
