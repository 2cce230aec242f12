/*
 * Builds the health report analysis screen by collecting the view model's state and passing it to
 * the content composable, together with effects for pull-to-refresh, paging and refreshing on
 * resume. Item clicks are routed by display state: successful and in-progress reports pass their
 * analyze id to the navigation callbacks, while failed reports open a local dialog that offers to
 * upload again. Messages in state are shown as toasts and then handed back to the view model.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.ui.widget.ElderReminderDialog

private const val HealthReportDesignWidth = 375f
const val HealthReportRetryButtonHeightDp = 42f
private const val HealthReportRetryButtonWidthDp = 126f
const val HealthReportStateEmptyImageAspectRatio = 0.94382024f
private const val HealthReportStateEmptyImageWidthDp = 150f
const val HealthReportUploadEntryAspectRatio = 4.035294f
private val HealthReportPageBackground = Color(0xFFF8F8F8)
private val HealthReportTextPrimary = Color(0xFF1E1E1E)
private val HealthReportTextSecondary = Color(0xFF6F6F6F)
private val HealthReportSuccessColor = Color(0xFF00BC6B)
private val HealthReportFailedColor = Color(0xFFDD8B0E)
private val HealthReportAnalyzingColor = Color(0xFF0073FF)

/**
 * Report analysis screen: wires the view model to the report list, pull-to-refresh,
 * paging and the dialog shown for a report whose analysis failed.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HealthReportAnalysisScreen(
    onBackClick: () -> Unit,
    onUploadClick: () -> Unit,
    onReportClick: (String) -> Unit,
    onAnalysisProgressClick: (String) -> Unit,
    viewModel: HealthReportAnalysisViewModel = mavericksViewModel()
) {
    val state = viewModel.collectAsState()
    val listState = rememberLazyListState()
    // Dialog visibility is local UI state kept by remember, so it survives recomposition but is
    // not saved across configuration changes.
    val showFailureDialog = remember { mutableStateOf(false) }
    // The refresh indicator mirrors isRefreshing from state, and pulling the list calls
    // refreshReports.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.value.isRefreshing,
        onRefresh = viewModel::refreshReports
    )

    // Keyed on the message, so the effect reruns only when the message value changes;
    // consumeMessage is called after the toast so the view model can clear it.
    LaunchedEffect(state.value.message) {
        state.value.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }
    // Reloads the report list each time the screen resumes, in addition to pull-to-refresh.
    HealthReportRefreshOnResume(viewModel::refreshReports)
    // Reads the scroll position from the same list state used by the content and asks the view
    // model for the next page.
    HealthReportLoadMoreEffect(listState, state.value, viewModel::loadMoreReports)

    Box(modifier = Modifier.fillMaxSize()) {
        HealthReportAnalysisContent(
            listState = listState,
            state = state.value,
            pullRefreshState = pullRefreshState,
            onBackClick = onBackClick,
            onUploadClick = onUploadClick,
            onSortClick = viewModel::toggleSort,
            onRetryClick = viewModel::retryReports,
            onReportItemClick = { item ->
                when (item.displayState) {
                    // A report with a null analyzeId is ignored here, because let is skipped and
                    // no navigation happens.
                    HealthReportDisplayState.SUCCESS -> item.analyzeId?.let(onReportClick)
                    HealthReportDisplayState.ANALYZING -> item.analyzeId?.let(onAnalysisProgressClick)
                    // Failed reports do not use their analyze id; they only show the re-upload
                    // dialog.
                    HealthReportDisplayState.FAILED -> showFailureDialog.value = true
                }
            }
        )

        if (showFailureDialog.value) {
            // Cancel and outside dismissal only close the dialog, while confirm closes it first
            // and then calls onUploadClick.
            ElderReminderDialog(
                message = "报告解析失败，请重新上传",
                leftText = "取消",
                rightText = "去上传",
                onCancel = { showFailureDialog.value = false },
                onConfirm = {
                    showFailureDialog.value = false
                    onUploadClick()
                },
                onDismissRequest = { showFailureDialog.value = false }
            )
        }
    }
}
