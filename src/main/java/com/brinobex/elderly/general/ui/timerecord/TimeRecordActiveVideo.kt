/*
 * A null key is passed on at once. A real key is passed on only if scrolling has stopped after 300
 * ms, so fast flings skip the cards in between.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

private suspend fun notifyActiveVideo(
    recordKey: String?,
    listState: LazyListState,
    onActiveVideoChange: (String?) -> Unit,
) {
    if (recordKey == null) {
        onActiveVideoChange(null)
        return
    }
    delay(300L) // 延迟 300ms，仍在滚动则不切换
    if (listState.isScrollInProgress) return
    onActiveVideoChange(recordKey)
}
