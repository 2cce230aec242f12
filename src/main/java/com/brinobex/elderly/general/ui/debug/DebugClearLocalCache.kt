/*
 * Clears the local API cache through RxHttpManager and shows a success message; if anything is
 * thrown, it shows a failure message with the error's message, which reads "null" when absent.
 */
package com.brinobex.elderly.general.ui.debug

import cn.velravel.common.kt.show

import com.brinobex.elderly.general.api.RxHttpManager

import kotlinx.coroutines.CoroutineScope

internal class DebugClearLocalCache : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { RxHttpManager.clearLocalCache() }
            .onSuccess { "本地接口缓存已清除".show() }
            .onFailure { "清除本地接口缓存失败：${it.message}".show() }
    }
}
