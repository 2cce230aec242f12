/*
 * Private helpers and composables for the health report analysis page. A tapped report is routed
 * by its status: open it, note it as still analyzing, or raise a failure dialog. Dialogs close
 * before their action runs, the page refreshes on every resume, and a load-more request fires when
 * scrolling nears the list's end. The content composable applies the system bar colours and places
 * the body in a full-size white box inset for safe drawing.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * In this code it colours only the system bars; the content box is painted white.
 */
private val HealthReportPageBackground = Color(0xFFF8F8F8)

private fun MutableState<Boolean>.read(): Boolean = value

private fun MutableState<Boolean>.write(newValue: Boolean) {
    value = newValue
}

private fun handleItemStatus(
    onCompleted: (String) -> Unit,
    onAnalyzing: (String) -> Unit,
    analysisFailedDialogOpen: MutableState<Boolean>,
    itemToOpen: HealthReportAnalysisUiItem,
) {
    when (itemToOpen.status) {
        HealthReportAnalysisItemStatus.Completed -> onCompleted(itemToOpen.id)
        // A failed item calls no callback; it only sets the shared dialog flag, which whoever owns
        // that state reads to show the dialog.
        HealthReportAnalysisItemStatus.Failed -> analysisFailedDialogOpen.write(true)
        HealthReportAnalysisItemStatus.Analyzing -> onAnalyzing(itemToOpen.id)
    }
}

private fun dismissAndRun(
    action: () -> Unit,
    dialogVisibility: MutableState<Boolean>,
) {
    // The dialog flag is cleared before the action runs, so the dialog is already closed even if
    // the action throws.
    dialogVisibility.write(false)
    action()
}

@Composable
private fun HealthReportRefreshOnResume(onResume: () -> Unit) {
    // Keyed on Unit, so recomposition doesn't restart it; onResume runs on every resume, including
    // the first, and pausing needs no cleanup.
    LifecycleResumeEffect(Unit) {
        onResume()
        onPauseOrDispose {}
    }
}

// True once the last visible item is within the final two items of the list.
private fun isLoadMoreNeeded(listState: LazyListState): Boolean {
    val info = listState.layoutInfo
    val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
    // With 10 items, this turns true once index 8 or 9 is visible; an empty list never triggers
    // it.
    return info.totalItemsCount > 0 &&
        lastVisible >= info.totalItemsCount - 2
}

@Composable
private fun HealthReportLoadMoreEffect(
    listState: LazyListState,
    analysisState: HealthReportAnalysisState,
    onLoadMore: () -> Unit,
) {
    val itemCount = analysisState.items.size
    val canLoadMore = analysisState.canLoadMore
    // Restarting on item count or canLoadMore re-emits a condition that is still true after a page
    // arrives; distinctUntilChanged would otherwise hide it until scrolling toggled it.
    LaunchedEffect(listState, itemCount, canLoadMore) {
        snapshotFlow { isLoadMoreNeeded(listState) }
            .distinctUntilChanged()
            .collect { needLoad ->
                if (needLoad && analysisState.canLoadMore) {
                    onLoadMore()
                }
            }
    }
}

@Composable
private fun HealthReportAnalysisContent(
    listState: LazyListState,
    analysisState: HealthReportAnalysisState,
    pullRefreshState: PullRefreshState,
    onBackClick: () -> Unit,
    onUploadClick: () -> Unit,
    onSortClick: () -> Unit,
    onRetry: () -> Unit,
    onReportClick: (HealthReportAnalysisUiItem) -> Unit,
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(HealthReportPageBackground.toArgb()))

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding(),
    ) {
        healthReportAnalysisContentBody(
            listState = listState,
            analysisState = analysisState,
            pullRefreshState = pullRefreshState,
            onBackClick = onBackClick,
            onUploadClick = onUploadClick,
            onSortClick = onSortClick,
            onRetry = onRetry,
            onReportClick = onReportClick,
        )
    }
}
