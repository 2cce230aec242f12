package com.brinobex.elderly.general.ui.settings

/**
 * 渠道码状态。
 */
internal data class SettingsChannelCodeState(
    val displayText: String?,
    val isBound: Boolean
)
