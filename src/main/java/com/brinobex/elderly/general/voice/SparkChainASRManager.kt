/*
 * Owns the one-time start of iFlytek's SparkChain SDK, which speech synthesis (IflytekTtsEngine)
 * and recognition share. The credentials are build-time settings (IflytekConfig); while they are
 * blank, init fails and the iFlytek engines stay off.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import cn.velravel.common.kt.logE
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig

object SparkChainASRManager {
    private var initialized = false

    fun init(context: Context): Boolean = synchronized(this) {
        if (initialized) return true
        if (IflytekConfig.APP_ID.isBlank() || IflytekConfig.API_KEY.isBlank() || IflytekConfig.API_SECRET.isBlank()) {
            logE("未配置 IflytekConfig，请配置后重新构建", "SparkChain")
            return false
        }
        val config = SparkChainConfig.builder()
            .appID(IflytekConfig.APP_ID)
            .apiKey(IflytekConfig.API_KEY)
            .apiSecret(IflytekConfig.API_SECRET)
        val code = SparkChain.getInst().init(context.applicationContext, config)
        if (code != 0) logE("讯飞 SDK 初始化失败：$code", "SparkChain")
        initialized = code == 0
        return initialized
    }
}
