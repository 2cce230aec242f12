/*
 * Makes an element clickable without a ripple and drops any click that arrives within 500 ms of
 * the last accepted one.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

private const val DEBOUNCE_INTERVAL = 500L
/**
 * This is shared by every debounceClick in the process. An accepted click on one element blocks
 * clicks on all the others for the interval.
 */
private var lastClickTime = 0L

/**
 * 防抖 Modifier 扩展
 *
 * @param enabled 是否启用
 * @param onClick 点击事件
 */
fun Modifier.debounceClick(
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on onClick, so the wrapper is rebuilt and the latest callback runs.
    val debouncedClick = remember(onClick) {
        {
            val now = System.currentTimeMillis()
            if (now - lastClickTime >= DEBOUNCE_INTERVAL) {
                lastClickTime = now
                onClick()
            }
        }
    }

    clickable(
        interactionSource = interactionSource,
        indication = null,  // 禁用默认的 ripple 水波纹效果
        enabled = enabled,
        onClick = debouncedClick
    )
}
