/*
 * Starts the Umeng analytics and crash SDKs once per process, only after privacy consent, and
 * keeps the SDK's signed-in profile aligned with the app's current user. initialize publishes
 * completion through a StateFlow, which UmengEvents and syncAccount read to decide whether to act.
 * After setup, initialize binds the logged-in user, if any, and then calls HomeRoleDwell.recover.
 * syncAccount hashes user IDs before binding and remembers the last bound profile, so repeated
 * calls for the same user do nothing.
 */
package com.brinobex.elderly.general.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import cn.velravel.common.kt.logE
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 友盟统计初始化与账号统计上下文维护器。 */
object UmengInitializer {

    /**
     * Set to true only at the end of initialize and never reset, so the SDK counts as ready for
     * the rest of the process lifetime.
     */
    private val _initialized = MutableStateFlow(false)

    /** 当前进程内友盟 SDK 是否已通过隐私授权收口完成初始化。 */
    internal val initialized: StateFlow<Boolean> = _initialized.asStateFlow()

    /** 同步读取当前进程内友盟 SDK 初始化状态。 */
    fun isInitialized(): Boolean = initialized.value

    private var accountSynchronized = false
    private var signedInAccount: String? = null

    /** 读取构建注入的 UMENG_CHANNEL，缺省使用 default。 */
    internal fun resolveChannel(context: Context): String {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // Missing metadata, a missing key and a blank value all yield "default".
        return applicationInfo.metaData?.getString("UMENG_CHANNEL")?.takeIf { it.isNotBlank() } ?: "default"
    }

    /** 仅在隐私授权成立后初始化友盟 SDK。 */
    @Synchronized
    internal fun initialize(context: Context) {
        // The early return makes repeat calls do nothing. Without consent nothing is configured,
        // so a later call made after consent can still succeed.
        if (isInitialized() || !PrivacyConsentManager.hasConsent(context)) {
            return
        }
        val applicationContext = context.applicationContext
        val channel = resolveChannel(applicationContext)
        UMConfigure.setLogEnabled(false)
        UMCrash.setDebug(false)
        UMCrash.initConfig(
            Bundle().apply {
                putBoolean("enableJavaLog", true)
                putBoolean("enableNativeLog", true)
                putBoolean("enableANRLog", true)
                putBoolean("enablePaLog", true)
                putBoolean("enableLaunchLog", true)
                putBoolean("enableNetLog", false)
                putBoolean("enableMemLog", false)
                putBoolean("enableMemLeakLog", false)
                putBoolean("enableH5PageLog", false)
                putBoolean("enablePageLog", false)
                putBoolean("enableCodeLog", false)
                putBoolean("enablePowerLog", false)
                putBoolean("enableFlutterLog", false)
            }
        )
        UMConfigure.preInit(
            applicationContext,
            "YOUR_UMENG_APP_KEY",
            channel
        )
        // The grant is reported as true because the consent check above has already passed.
        UMConfigure.submitPolicyGrantResult(applicationContext, true)
        UMConfigure.init(
            context,
            "YOUR_UMENG_APP_KEY",
            channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        // The flag must be set before syncAccount, which returns early when not initialized;
        // swapping these lines would skip the first account binding.
        _initialized.value = true
        syncAccount(if (AppConfig.isLogin) AppConfig.userId else null)
        HomeRoleDwell.recover()
    }

    /** 对用户标识做不可逆脱敏后再绑定统计档案。 */
    @Synchronized
    fun syncAccount(userId: String?) {
        if (!isInitialized()) {
            return
        }
        // For example, a userId of " 42 " is trimmed to "42", then "elder-app:42" is hashed to 64
        // lowercase hex characters. Null or blank input gives a null profileId, meaning signed
        // out.
        val profileId = userId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { id ->
                MessageDigest.getInstance("SHA-256")
                    .digest("elder-app:$id".toByteArray(Charsets.UTF_8))
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }
        // Skips calls that would leave the state unchanged, including repeated sign-outs after the
        // first sync.
        if (accountSynchronized && profileId == signedInAccount) {
            return
        }
        runCatching {
            // Sign-off runs on the first sync and whenever a profile is bound, so switching users
            // signs off the old hash before signing in the new one.
            if (!accountSynchronized || signedInAccount != null) {
                MobclickAgent.onProfileSignOff()
            }
            profileId?.let(MobclickAgent::onProfileSignIn)
            signedInAccount = profileId
            // If either SDK call throws, these fields stay unchanged, so the next call for the
            // same user tries again.
            accountSynchronized = true
        }.onFailure { "友盟账号统计关联失败".logE("友盟") }
    }
}
