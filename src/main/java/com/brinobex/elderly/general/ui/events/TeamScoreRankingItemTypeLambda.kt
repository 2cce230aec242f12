/*
 * Gives the ranking list a content type for each index, so the lazy layout treats every row as the
 * same kind of item.
 */
package com.brinobex.elderly.general.ui.events

class TeamScoreRankingItemTypeLambda(
    val items: List<TeamScoreRankItem>
) : (Int) -> Any? {
    // Every row shares the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
