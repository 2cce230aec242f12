/*
 * Loads a match ranking through ApiService and publishes it as one StateFlow of
 * TeamScoreRankingUiState. Each call bumps a version counter, so only the latest request may write
 * its result or error. A successful load replaces the whole state and records the match it came
 * from, so repeat calls can skip the network.
 */
package com.brinobex.elderly.general.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamScoreRankingViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(TeamScoreRankingUiState())
    val uiState: StateFlow<TeamScoreRankingUiState> = _uiState.asStateFlow()

    private var loadedMatchId: Int? = null
    /**
     * Incremented for each launched request; a coroutine compares its captured value with this to
     * tell it was superseded.
     */
    private var requestVersion: Int = 0

    fun loadRanking(matchId: Int, forceRefresh: Boolean = false) {
        if (matchId <= 0) {
            _uiState.update { it.copy(isLoading = false, message = "赛事参数无效") }
            return
        }
        // A reload is skipped only when the same match already gave non-empty lists; an empty
        // result is always fetched again.
        if (!forceRefresh && loadedMatchId == matchId && _uiState.value.hasContent) {
            requestVersion++
            _uiState.update { it.copy(isLoading = false) }
            return
        }

        val currentRequestVersion = ++requestVersion
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            try {
                val ranking = ApiService.getMatchRanking(matchId)
                // Results of superseded requests are dropped.
                if (currentRequestVersion != requestVersion) return@launch
                loadedMatchId = matchId
                _uiState.value = ranking.toTeamScoreRankingUiState()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not shown as a load failure.
                throw e
            } catch (throwable: Throwable) {
                if (currentRequestVersion != requestVersion) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        message = throwable.message ?: "排行榜加载失败，请稍后重试"
                    )
                }
            }
        }
    }
}
