/*
 * Starts third-party and background services only once privacy consent is recorded. They start in
 * the listed order, each in its own guarded step, so a failing service is logged and the rest
 * still start.
 */
package com.brinobex.elderly.general.app

import android.content.Context

import cn.velravel.common.kt.logE

import com.brinobex.elderly.general.location.GlobalLocationManager
import com.brinobex.elderly.general.push.JPushInitializer
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.share.WeChatShareManager

object PrivacySdkInitializer {

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        // Without consent nothing starts. A later call after grantConsent passes this check and
        // starts them all.
        if (!PrivacyConsentManager.hasConsent(appContext)) return

        initializeService("友盟") { UmengInitializer.initialize(appContext) }
        initializeService("极光推送") { JPushInitializer.initialize(appContext) }
        initializeService("微信分享") { WeChatShareManager.register(appContext) }
        initializeService("全局定位") { GlobalLocationManager.start(appContext) }
        initializeService("本地提醒") { ReminderManager.startTaskScheduler(appContext) }
    }

    /**
     * runCatching catches any Throwable from the block, and the failure message is logged under
     * the given service name.
     */
    private inline fun initializeService(name: String, block: () -> Unit) {
        runCatching(block).onFailure { error ->
            logE("$name 初始化失败：${error.message}", "隐私授权")
        }
    }
}
