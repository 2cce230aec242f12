/*
 * Wraps one avatar video preload for a fixed context and URL as a callable suspend task, returning
 * the Boolean result from AvatarVideoPreloader.preload.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.content.Context

import com.brinobex.elderly.general.ui.aifamily.logic.AvatarVideoPreloader

import kotlinx.coroutines.CoroutineScope

//使用数字人专用预加载器预拉视频并缓存，返回预加载结果。
class AiFamilyVoiceRoutePreloadTask(
    private val context: Context,
    private val url: String
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return AvatarVideoPreloader.preload(context, url)
    }
}
