/*
 * Keeps per-user TTS settings in MMKV and throttles background refreshes of the global config.
 * getCurrent returns debugOverride when it is set; otherwise it rebuilds a TtsConfiguration from
 * the two stored strings. applyBackend writes the normalized output of
 * TtsConfiguration.fromBackend under the same key() names, so reads and writes share one layout.
 */
package com.brinobex.elderly.general.voice

import android.os.SystemClock
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * TTS 配置的本机持有与后台刷新。
 *
 * 后台刷新通过 [ApiService.getElderGlobalConfig] 拉取公共设置；配置按用户存放在本机。
 */
object TtsSettings {

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later launches still
     * run.
     */
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read from any thread without the lock; a non-null value replaces the stored settings in
     * getCurrent.
     */
    @Volatile
    var debugOverride: TtsConfiguration? = null

    private var refreshJob: Job? = null

    // 本进程内节流：同一用户 60 秒内只远程拉取一次，且同一时间只有一个刷新任务。
    private var lastRefreshUser: String? = null
    private var lastRefreshAt = 0L

    @Synchronized
    fun refreshIfNeeded() {
        if (!PrivacyConsentManager.hasConsent() || !AppConfig.isLogin) return
        val user = AppConfig.userId
        val now = SystemClock.elapsedRealtime()
        val sameUserInProgress = lastRefreshUser == user && refreshJob?.isActive == true
        // Skips when the same user has a refresh running or started one under 60 s ago: calls at
        // 10 000 ms and 69 999 ms refresh once. A different user is never throttled.
        if (sameUserInProgress || lastRefreshUser == user && now - lastRefreshAt < 60_000) return
        // Recorded before the fetch, so a failed fetch still blocks retries for the whole window.
        lastRefreshUser = user
        lastRefreshAt = now
        refreshJob = refreshScope.launch {
            try {
                ApiService.getElderGlobalConfig()
            } catch (exception: CancellationException) {
                // Rethrown so the job ends as cancelled; any other failure is dropped.
                throw exception
            } catch (_: Exception) {
                // 当前运行配置保持原状。
            }
        }
    }

    /**
     * For example, user "42" gives "tts.42.provider".
     */
    private fun key(suffix: String): String = "tts.${AppConfig.userId.orEmpty()}.$suffix"

    val current: TtsConfiguration @JvmName("currentValue") get() = getCurrent()

    fun getCurrent(): TtsConfiguration = debugOverride ?: TtsConfiguration.fromBackend(
        BackendTtsConfig(
            MMKVUtils.getString(key("provider")),
            MMKVUtils.getString(key("aliyun_voice")),
        )
    )

    fun applyBackend(config: BackendTtsConfig?) {
        val effective = TtsConfiguration.fromBackend(config)
        MMKVUtils.put(key("provider"), effective.provider.name.lowercase())
        MMKVUtils.put(key("aliyun_voice"), effective.aliyunVoice)
    }

}
