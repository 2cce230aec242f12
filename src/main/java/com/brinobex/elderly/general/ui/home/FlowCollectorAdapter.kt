/*
 * Adapts a suspend lambda to FlowCollector, with emit simply invoking it.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.FunctionAdapter

/**
 * 将挂起函数适配为 FlowCollector，相等性与哈希值以被包装的函数为准。
 */
internal class FlowCollectorAdapter(
    private val function: suspend (Any?) -> Unit
) : FlowCollector<Any?>, FunctionAdapter {

    override suspend fun emit(value: Any?) = function(value)

    override fun getFunctionDelegate(): Function<*> = function as Function<*>

    /**
     * Two adapters around the same lambda object are equal, and hashCode follows the same function
     * so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is FlowCollector<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
