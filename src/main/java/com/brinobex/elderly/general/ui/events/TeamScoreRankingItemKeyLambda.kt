/*
 * Turns a key function of index and row into a key lookup by index alone.
 */
package com.brinobex.elderly.general.ui.events

class TeamScoreRankingItemKeyLambda(
    val key: (Int, TeamScoreRankItem) -> Any,
    val items: List<TeamScoreRankItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
