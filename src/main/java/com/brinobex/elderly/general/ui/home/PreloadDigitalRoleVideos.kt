/*
 * Warms the video cache for the roles beside the current one. Each neighbour position is mapped
 * through DigitalRoleLoop.indexOf, and the role's scene configs are scanned for the first video
 * media. That video's URL is then handed to DigitalVideoCache.
 */
package com.brinobex.elderly.general.ui.home

import android.app.Application

import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.player.DigitalVideoCache
import com.brinobex.elderly.general.ui.home.component.DigitalRoleLoop
import com.brinobex.elderly.general.ui.home.component.DigitalRoleMedia
import com.brinobex.elderly.general.ui.home.component.sceneMedia
import com.brinobex.elderly.general.ui.home.component.sceneVideoConfigs

import kotlinx.coroutines.delay

/**
 * 主页进入后延迟 1500ms 再预热相邻角色。
 * 仅在已同意隐私协议且已登录时，为前后两个角色各缓存第一个场景视频。
 */
internal suspend fun preloadDigitalRoleVideos(
    application: Application,
    currentIndex: Int,
    items: List<DigitalRoleItem>
) {
    delay(1500)
    // Checked after the delay, so consent or login lost during the wait cancels the whole preload.
    if (!PrivacyConsentManager.hasConsent(application) || !AppConfig.isLogin) return
    listOf(currentIndex - 1, currentIndex + 1).forEach { index ->
        val item = items.getOrNull(DigitalRoleLoop.indexOf(index, items.size)) ?: return@forEach
        val video = item.sceneVideoConfigs()
            .firstNotNullOfOrNull { it.sceneMedia() as? DigitalRoleMedia.Video }
            ?: return@forEach
        val url = video.url ?: return@forEach
        DigitalVideoCache.preload(application, url)
    }
}
