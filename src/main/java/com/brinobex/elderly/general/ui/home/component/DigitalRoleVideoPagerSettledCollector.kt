/*
 * Reports the role page once the selection tracker says the pager has settled on it. Pages the
 * tracker rejects are not reported.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class DigitalRoleVideoPagerSettledCollector(
    private val selectionTracker: DigitalRolePagerSelectionTracker,
    private val currentOnRolePageSettled: State<(Int) -> Unit>
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (page, dragging, scrolling) = value
        val selectedPage = selectionTracker.settledSelection(
            page = page,
            dragging = dragging,
            scrolling = scrolling
        ) ?: return
        // The callback is read from State at call time, so the latest one runs.
        currentOnRolePageSettled.value(selectedPage)
    }
}
