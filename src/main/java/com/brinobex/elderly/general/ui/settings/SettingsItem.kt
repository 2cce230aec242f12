package com.brinobex.elderly.general.ui.settings

import androidx.annotation.DrawableRes

/**
 * 单行功能项。
 *
 * trailingText/tagText/enabled/description都保持可空或默认值。
 */
internal data class SettingsItem(
    val type: SettingsItemType,
    val title: String,
    @DrawableRes val iconRes: Int,
    val trailingText: String? = null,
    val tagText: String? = null,
    val enabled: Boolean = true,
    val description: String? = null
)
