/*
 * Publishes a one-shot login welcome request as a token in a state flow. The foreground home
 * screen observes the flow and clears the request by consuming the matching token.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logI
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 登录欢迎语请求仅供前台首页消费。
 */
object LoginWelcomeCoordinator {
    private val _pendingToken = MutableStateFlow<String?>(null)
    val pendingToken: StateFlow<String?> = _pendingToken.asStateFlow()

    /** 每次请求都创建新令牌，确保重复请求也会重新触发。 */
    fun request() {
        val token = UUID.randomUUID().toString()
        _pendingToken.value = token
        logI(
            "登录欢迎事件已发布：token=$token",
            "登录欢迎语",
        )
    }

    fun consume(token: String): Boolean = synchronized(this) {
        // A stale or already consumed token returns false, so each request is handled at most
        // once.
        if (_pendingToken.value != token) return false
        _pendingToken.value = null
        logI(
            "登录欢迎事件已由前台首页消费：token=$token",
            "登录欢迎语",
        )
        true
    }
}
