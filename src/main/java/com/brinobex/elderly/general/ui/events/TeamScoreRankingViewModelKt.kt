/*
 * Turns an API ranking response into screen state. Valid list entries and the separate my-team
 * entry are merged into one list sorted by rank. That list is split into the first three and the
 * rest, and myRank comes from the first entry marked as the viewer's.
 */
@file:JvmName("TeamScoreRankingViewModelKt")

package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.MatchRankingData
import com.brinobex.elderly.general.api.MatchRankingItemData

fun MatchRankingData.toTeamScoreRankingUiState(): TeamScoreRankingUiState {
    val items = mergeRankingItems(
        list.orEmpty(),
        myTeam
    )
    return TeamScoreRankingUiState(
        matchName = matchName.orEmpty(),
        top3 = items.take(3),
        others = items.drop(3),
        myRank = items.firstOrNull { it.isMine }?.rank,
        isLoading = false
    )
}

private fun mergeRankingItems(
    rankingItems: List<MatchRankingItemData>,
    myTeam: MatchRankingItemData?
): List<TeamScoreRankItem> {
    val items = rankingItems
        .mapNotNull { it.toRankItem() }
        .toMutableList()
    // The my-team entry is always marked as mine, whatever its own flag says.
    val mine = myTeam?.toRankItem(forceMine = true)
    if (mine != null) {
        // Matched by team ID when both have one, otherwise by rank and name; a matched entry is
        // merged, otherwise it is appended before sorting.
        val index = items.indexOfFirst { existing -> existing.matchesTeam(mine) }
        if (index >= 0) {
            items[index] = items[index].mergeWith(mine)
        } else {
            items.add(mine)
        }
    }
    // Sorts by rank, then original position: ranks 2, 1, 2 become 1, then the first 2, then the
    // second 2.
    return items
        .withIndex()
        .sortedWith(compareBy<IndexedValue<TeamScoreRankItem>> { it.value.rank }.thenBy { it.index })
        .map { it.value }
}

private fun MatchRankingItemData.toRankItem(forceMine: Boolean = false): TeamScoreRankItem? {
    // Entries without a positive rank or a non-blank trimmed name are dropped; missing points
    // count as 0.
    val validRank = rank ?: return null
    if (validRank <= 0) return null
    val safeTeamName = teamName.orEmpty().trim()
    if (safeTeamName.isBlank()) return null
    return TeamScoreRankItem(
        rank = validRank,
        teamId = teamId,
        teamName = safeTeamName,
        communityName = community.orEmpty().trim(),
        score = points ?: 0,
        isMine = forceMine || isMine == true
    )
}

private fun TeamScoreRankItem.matchesTeam(other: TeamScoreRankItem): Boolean {
    val leftTeamId = teamId
    val rightTeamId = other.teamId
    return if (leftTeamId != null && rightTeamId != null) {
        leftTeamId == rightTeamId
    } else {
        rank == other.rank && teamName == other.teamName
    }
}

/**
 * Fills a missing ID and community from the other item, and keeps this score unless it is zero or
 * below.
 */
private fun TeamScoreRankItem.mergeWith(other: TeamScoreRankItem): TeamScoreRankItem {
    return copy(
        teamId = teamId ?: other.teamId,
        communityName = communityName.ifBlank { other.communityName },
        score = if (score > 0) score else other.score,
        isMine = isMine || other.isMine
    )
}
