/*
 * Immutable ranking-screen state: podium entries, the rest, the viewer's rank, loading flag and
 * message.
 */
package com.brinobex.elderly.general.ui.events

data class TeamScoreRankingUiState(
    val matchName: String = "",
    val top3: List<TeamScoreRankItem> = emptyList(),
    val others: List<TeamScoreRankItem> = emptyList(),
    val myRank: Int? = null,
    val isLoading: Boolean = false,
    val message: String? = null
) {
    /**
     * Checked by the view model's cache test.
     */
    val hasContent: Boolean
        get() = top3.isNotEmpty() || others.isNotEmpty()
}
