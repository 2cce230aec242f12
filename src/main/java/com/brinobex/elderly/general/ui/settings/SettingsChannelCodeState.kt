package com.brinobex.elderly.general.ui.settings

/**
 * 渠道码状态。
 */
data class SettingsChannelCodeState(
    val displayText: String?,
    val isBound: Boolean
)
