/*
 * Turns settled scene-pager positions into scene indexes for the owning role. The tracker decides
 * whether a page counts. A page that counts is converted by DigitalRoleLoop.indexOf using the
 * current scene count, then passed to the latest callback.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class DigitalRoleVideoPageSceneCollector(
    private val sceneSelectionTracker: DigitalRolePagerSelectionTracker,
    private val currentIsRoleActive: State<Boolean>,
    private val currentOnSceneIndexChanged: State<(Int) -> Unit>,
    private val currentSceneCount: State<Int>
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (page, dragging, scrolling) = value
        val selectedPage = sceneSelectionTracker.settledSelection(
            page = page,
            dragging = dragging,
            scrolling = scrolling
        ) ?: return
        // The tracker still sees every page, even while the role is inactive.
        if (!currentIsRoleActive.value) return
        currentOnSceneIndexChanged.value(
            DigitalRoleLoop.indexOf(
                page = selectedPage,
                count = currentSceneCount.value
            )
        )
    }
}
