/*
 * Builds the shared request headers. Authorization is built from the stored token. The device ID
 * is resolved only after privacy consent, with the actual reading of identifiers handed to
 * resolveDeviceId as lambdas.
 */
package com.brinobex.elderly.general.api

import android.os.Build
import android.provider.Settings
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager

/**
 * 接口公共请求头：Authorization、设备ID。
 */
object ApiHeaderProvider {

    /**
     * A blank token gives null; for example, "abc" becomes "Bearer abc".
     */
    fun getAuthorization(): String? = AppConfig.token.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    /**
     * 设备ID：须同意《隐私政策和用户协议》后才返回；有同意时按优先级判定，合法则使用原始值，否则返回空字符串。
     */
    fun getDeviceId(): String {
        return resolveDeviceId(
            hasPrivacyConsent = PrivacyConsentManager.hasConsent(),
            readSerial = {
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getSerial may throw, and both a failure and an invalid value fall back to
                    // Build.SERIAL.
                    runCatching { Build.getSerial() }.getOrNull()?.takeIf { it.isValidDeviceId() }
                } else {
                    null
                }) ?: Build.SERIAL
            },
            readAndroidId = {
                runCatching {
                    // Exceptions become null, and so does a missing ANDROID_ID, leaving
                    // resolveDeviceId to fall back to an empty string.
                    Settings.Secure.getString(Utils.getApp().contentResolver, Settings.Secure.ANDROID_ID)
                        ?.let { "ANDROID-$it" }
                }.getOrNull()
            },
        )
    }

}
