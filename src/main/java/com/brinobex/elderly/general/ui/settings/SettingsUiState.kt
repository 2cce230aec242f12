/*
 * Immutable state whose defaults give a starting value: no profile or code, recommendation on, not
 * refreshing.
 */
package com.brinobex.elderly.general.ui.settings

data class SettingsUiState(
    val profile: SettingsProfileUiData? = null,
    val channelCode: String? = null,
    val isChannelCodeBound: Boolean = false,
    val isPersonalizedRecommendationEnabled: Boolean = true,
    val isRefreshing: Boolean = false
)
