package com.brinobex.elderly.general.ui.settings

/**
 * “设置”页展示的个人资料数据。
 *
 * 每个字段都可空。
 */
data class SettingsProfileUiData(
    val phone: String? = null,
    val name: String? = null,
    val agencyId: Long? = null,
    val institution: String? = null,
    val team: String? = null
)
