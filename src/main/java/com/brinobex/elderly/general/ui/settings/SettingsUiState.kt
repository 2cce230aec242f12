/*
 * Immutable state whose defaults give a starting value: no profile or code, recommendation on, not
 * refreshing.
 */
package com.brinobex.elderly.general.ui.settings

data class SettingsUiState(
    val profile: SettingsProfileUiData? = null,
    val channelCodeText: String? = null,
    val isBound: Boolean = false,
    val personalizedRecommendationEnabled: Boolean = true,
    val isRefreshing: Boolean = false
)
