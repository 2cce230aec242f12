/*
 * The counter starts at 0 and only grows, so every success is a new value that StateFlow emits.
 */
package com.brinobex.elderly.general.share

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// 相册分享成功后递增版本号，通知订阅方。
object WeChatAlbumShareEvents {
    private val _successVersion = MutableStateFlow(0L)
    val successVersion = _successVersion.asStateFlow()

    fun notifySuccess() {
        _successVersion.value += 1L
    }
}
