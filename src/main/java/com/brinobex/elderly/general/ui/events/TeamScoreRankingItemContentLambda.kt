/*
 * Draws one ranking row by index, highlights it when its rank matches myRank, and adds a divider
 * below every row except the last.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TeamScoreRankingItemContentLambda(
    val items: List<TeamScoreRankItem>,
    val myRank: Int?,
    val itemsInlined: List<TeamScoreRankItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null myRank highlights no row; with myRank 3, the row whose rank is 3 is highlighted
        // at whatever index it sits.
        RankingRow(item, myRank != null && item.rank == myRank)

        // lastIndex is taken from itemsInlined; with five rows, indexes 0 to 3 get a divider and
        // index 4 does not.
        if (index != itemsInlined.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = RankingDivider
            )
        }
    }
}
