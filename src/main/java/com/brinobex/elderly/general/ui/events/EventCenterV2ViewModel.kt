/*
 * Loads the event feed for the selected category and keeps it in one observable state that the
 * screen reads through uiState. load starts a single coroutine that fetches the category's items
 * and, when needed, a recommendation list, updating the state at each stage. requestVersion and
 * requestJob make sure only the newest request can write results, and selectCategory clears the
 * feed and reloads it.
 */
package com.brinobex.elderly.general.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EventCenterV2ViewModel(
    private val dataSource: EventCenterV2DataSource = ApiEventCenterV2DataSource,
) : ViewModel() {
    private val _uiState = MutableStateFlow(EventCenterV2FeedState())
    val uiState: StateFlow<EventCenterV2FeedState> = _uiState.asStateFlow()

    private var requestJob: Job? = null
    /**
     * Bumped on every request, so a finished coroutine can tell if it is stale: if load runs as
     * version 1 and a refresh runs as version 2, version 1's results are dropped.
     */
    private var requestVersion: Int = 0
    private var hasLoaded: Boolean = false
    private var hasGlobalRecommendations: Boolean = false

    fun load(forceRefresh: Boolean = false) {
        // Without a forced refresh, a second call is skipped while loading or after a success.
        // selectCategory clears both flags first so that its reload goes ahead.
        if (!forceRefresh && (hasLoaded || _uiState.value.isLoading)) return

        val category = _uiState.value.category
        val version = ++requestVersion
        // Cancelling only stops the old job at a suspension point, so the version checks below are
        // still needed.
        requestJob?.cancel()
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        requestJob = viewModelScope.launch {
            try {
                val data = dataSource.load(category.apiKind)
                if (version != requestVersion) return@launch

                val items = data.items.orEmpty()
                ActivityFeedStore.putAll(items)
                hasLoaded = true
                _uiState.update { it.copy(items = items, userInfo = data.userInfo) }

                // Recommendations come from the "all" feed; reuse the cached ones unless a refresh is forced.
                val recommendSource = when {
                    category == EventCenterCategory.All -> data
                    // Other categories need a second request to the "all" feed, which happens only
                    // on the first load or on a forced refresh.
                    forceRefresh || !hasGlobalRecommendations -> dataSource.load("all")
                    else -> null
                }
                // The second request suspends, so staleness is checked again before the
                // recommendations are written.
                if (version != requestVersion) return@launch
                recommendSource?.let { source ->
                    val recommended = source.recommendActivities
                        .orEmpty()
                        .filter { it.kind == "activity" && (it.id ?: 0) > 0 }
                        .distinctBy { it.id }
                        .take(5)
                    ActivityFeedStore.putAll(recommended)
                    hasGlobalRecommendations = true
                    _uiState.update { it.copy(recommendations = recommended) }
                }
                _uiState.update { it.copy(isLoading = false) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a replaced request never shows an error
                // message.
                throw error
            } catch (error: Exception) {
                // A failed stale request stays silent, and the newest request keeps its loading
                // state.
                if (version == requestVersion) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "加载失败，请重试"
                        )
                    }
                }
            }
        }
    }

    fun selectCategory(category: EventCenterCategory) {
        if (category == _uiState.value.category) return
        hasLoaded = false
        // isLoading is reset so that the guard in load does not block the new category while the
        // old request is still running.
        _uiState.update { it.copy(category = category, items = emptyList(), isLoading = false) }
        load()
    }
}
