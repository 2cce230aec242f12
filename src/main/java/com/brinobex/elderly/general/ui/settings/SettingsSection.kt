/*
 * Groups SettingsItem rows under one shared section title, in list order.
 */
package com.brinobex.elderly.general.ui.settings

internal data class SettingsSection(
    val title: String,
    val items: List<SettingsItem>
)
