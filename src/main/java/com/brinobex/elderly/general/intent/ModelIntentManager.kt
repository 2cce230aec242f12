/*
 * Maps tool names to handlers. Names are trimmed and uppercased on register, unregister and
 * lookup, so " reminder" and "REMINDER" match. Dispatching runs the matching handler, or passes
 * the call to onUnhandled, and reports which happened.
 */
package com.brinobex.elderly.general.intent

import com.brinobex.elderly.multimodal.BailianToolCall

/**
 * 工具调用分发器。
 *
 * 只负责“模型返回工具 -> 执行处理器”的分发，不做业务实现。
 */
@Deprecated("百炼工具调用分发已弃用，请使用 chat/stream IntentData")
class ModelIntentManager(
    private val onUnhandled: (BailianToolCall) -> Unit = {},
) {
    // Registering an equal normalized name replaces the earlier handler.
    private val handlers = linkedMapOf<String, (BailianToolCall) -> Unit>()

    fun register(name: String, handler: (BailianToolCall) -> Unit) {
        handlers[normalize(name)] = handler
    }

    fun unregister(name: String) {
        handlers.remove(normalize(name))
    }

    fun dispatch(toolCalls: List<BailianToolCall>) {
        // Runs calls in list order and ignores each per-call result.
        toolCalls.forEach { dispatch(it) }
    }

    fun dispatch(toolCall: BailianToolCall): Boolean {
        val handler = handlers[normalize(toolCall.name)]
        return if (handler != null) {
            handler(toolCall)
            true
        } else {
            onUnhandled(toolCall)
            false
        }
    }

    private fun normalize(name: String): String = name.trim().uppercase()
}
