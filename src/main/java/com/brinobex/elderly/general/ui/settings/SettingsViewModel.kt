/*
 * Holds the settings screen state in a StateFlow that is filled at once from the AppConfig cache
 * and MMKV, so the screen can draw before any network call. The refresh methods then replace parts
 * of that state. refreshChannelCode and refreshCachedProfile only re-read the local caches.
 * refreshPersonalInfo loads the profile from the server on viewModelScope, merges in avatar
 * changes made meanwhile, writes the result back to AppConfig and works out the channel-code state
 * with the helpers in SettingsViewModelKt.
 */
package com.brinobex.elderly.general.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.velravel.common.util.MMKVUtils

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.currentAccountRequestIdentity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {

    /**
     * The stored value is preferred over the display name, as in readCachedChannelCode, but
     * nothing is trimmed here, so any non-null cached string starts the screen as bound.
     */
    private val initialChannelCode = AppConfig.getChannelCodeValue()
        ?: AppConfig.getChannelCodeDisplayName()
    private val _uiState = MutableStateFlow(
        SettingsUiState(
            profile = AppConfig.getUserInfo()?.toSettingsProfileUiData(),
            channelCodeText = initialChannelCode,
            isBound = initialChannelCode != null,
            personalizedRecommendationEnabled = MMKVUtils.getBoolean(
                "personalized_recommendation_enabled",
                true,
            ),
        )
    )
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    fun refreshCachedProfile() {
        _uiState.update { state ->
            state.copy(
                profile = AppConfig.getUserInfo()?.toSettingsProfileUiData(),
            )
        }
    }

    fun setPersonalizedRecommendationEnabled(enabled: Boolean) {
        // The value is persisted before it is emitted, so a later ViewModel built from the same
        // key starts with the same switch position.
        MMKVUtils.put("personalized_recommendation_enabled", enabled)
        _uiState.update { state ->
            state.copy(personalizedRecommendationEnabled = enabled)
        }
    }

    fun refreshChannelCode() {
        val state = resolveSettingsChannelCodeState(
            profile = null,
            cachedChannelCode = readCachedChannelCode(),
        )
        _uiState.update {
            it.copy(
                channelCodeText = state.displayText,
                isBound = state.isBound,
            )
        }
    }

    fun refreshPersonalInfo() {
        if (_uiState.value.isRefreshing) return
        // The account identity and user are captured before the request. This lets a reply for a
        // different account be dropped, and lets the merge see avatar edits saved while the
        // request was in flight.
        val identity = currentAccountRequestIdentity()
        val previousUser = AppConfig.getUserInfo()

        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }

            try {
                val data = ApiService.getPersonalInfo()
                ensureActive()
                // If the account changed, the reply is dropped before it can touch AppConfig or
                // the UI state.
                if (!identity.isCurrent(currentAccountRequestIdentity())) {
                    _uiState.update { it.copy(isRefreshing = false) }
                    return@launch
                }
                val mergedProfile = mergeSettingsAvatarProfile(data, previousUser, AppConfig.getUserInfo())
                AppConfig.updatePersonalInfo(mergedProfile)
                val channelState = resolveSettingsChannelCodeState(
                    profile = mergedProfile,
                    cachedChannelCode = readCachedChannelCode(),
                )
                // An explicit false from the server clears the cached binding. True, or null with
                // a resolved code, stores that code as both display name and value. Null with no
                // code leaves the cache as it is.
                if (mergedProfile.channelBound == false) {
                    AppConfig.setChannelCodeBinding(channelCode = null, displayName = null)
                } else {
                    channelState.displayText?.let { code ->
                        AppConfig.setChannelCodeBinding(channelCode = code, displayName = code)
                    }
                }

                _uiState.update {
                    it.copy(
                        profile = mergedProfile.toSettingsProfileUiData(),
                        channelCodeText = channelState.displayText,
                        isBound = channelState.isBound,
                        isRefreshing = false,
                    )
                }
                // A successful refresh returns here, so the reset below runs only after a
                // non-cancellation failure.
                return@launch
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling viewModelScope is not swallowed by
                // the general catch below.
                throw error
            } catch (error: Exception) {
                // Keep the last cached profile visible if the silent refresh fails.
            }

            // After a failure, the refreshing flag is cleared whether or not the same account is
            // still current.
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }
}
