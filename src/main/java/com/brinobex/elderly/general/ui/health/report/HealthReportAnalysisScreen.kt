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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import kotlinx.coroutines.flow.distinctUntilChanged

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
            analysisState = state.value,
            pullRefreshState = pullRefreshState,
            onBackClick = onBackClick,
            onUploadClick = onUploadClick,
            onSortClick = viewModel::toggleSort,
            onRetry = viewModel::retryReports,
            onReportClick = { item ->
                when (item.status) {
                    // Completed and analyzing reports pass their id to the navigation callbacks.
                    HealthReportAnalysisItemStatus.Completed -> item.id.let(onReportClick)
                    HealthReportAnalysisItemStatus.Analyzing -> item.id.let(onAnalysisProgressClick)
                    // Failed reports do not use their id; they only show the re-upload dialog.
                    HealthReportAnalysisItemStatus.Failed -> showFailureDialog.value = true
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

/*
 * Adds the rows of the health report screen to a lazy list, driven only by one
 * HealthReportAnalysisState snapshot. Two fixed rows always come first, then one section chosen by
 * status, then an optional trailing spinner. The scale factor multiplies most fixed heights and
 * sizes, and the click callbacks pass straight through to the row composables.
 */
// Builds the lazy list items of the health report analysis screen: the upload card, the history
// header, the loading, failed and empty states, the list of report items and the bottom loading
// indicator.
private fun LazyListScope.addHealthReportAnalysisItems(
    state: HealthReportAnalysisState,
    scale: Float,
    onUploadClicked: () -> Unit,
    onSortClicked: () -> Unit,
    onReloadClicked: () -> Unit,
    onRetryClicked: (HealthReportAnalysisUiItem) -> Unit
) {
    item {
        HealthReportUploadCard(scale, onUploadClicked)
    }
    item {
        // The count shows total only when it is positive and otherwise falls back to the number of
        // loaded items, so total 0 with 5 items shows 5.
        HealthReportHistoryHeader(scale, state.total.takeIf { it > 0 } ?: state.items.size, state.sortState, onSortClicked)
    }
    // Every status other than Loading, LoadFailed and Empty reaches the else branch, which keys
    // rows by item id, so ids must be unique or the lazy list throws.
    when (state.status) {
        HealthReportAnalysisListStatus.Loading -> item {
            HealthReportStateContent(
                "体检报告加载中",
                true,
                null,
                null,
                scale,
                Modifier.fillParentMaxWidth().height(260.dp * scale)
            )
        }
        HealthReportAnalysisListStatus.LoadFailed -> item {
            HealthReportStateContent(
                "体检报告加载失败",
                false,
                "重新加载",
                onReloadClicked,
                scale,
                Modifier.fillParentMaxWidth().height(360.dp * scale)
            )
        }
        HealthReportAnalysisListStatus.Empty -> item {
            HealthReportEmptyContent(scale, Modifier.fillParentMaxWidth().height(360.dp * scale))
        }
        else -> items(state.items, key = { item -> item.id }) { item ->
            HealthReportRecordCard(item, scale) { onRetryClicked(item) }
        }
    }
    // The spinner is added only in Content status, so isLoadingMore is ignored while a full-height
    // state row is showing.
    if (state.status == HealthReportAnalysisListStatus.Content && state.isLoadingMore) {
        item {
            Box(
                modifier = Modifier.fillParentMaxWidth().height(52.dp * scale),
                contentAlignment = Alignment.Center
            ) {
                // Only the size scales and the stroke stays at 2dp, so scale 1.5 gives a 36dp
                // circle with a 2dp stroke.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp * scale),
                    color = HealthReportAnalyzingColor,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/*
 * Builds the top bar and upload-entry card for a health report analysis screen in Jetpack Compose.
 * Every dp and sp value is multiplied by a caller-supplied scale factor. The top bar forwards back
 * taps to onBackClick, and the card routes debounced taps to onClick.
 */

@Composable
private fun HealthReportTopBar(
    scale: Float,
    onBackClick: () -> Unit
) {
    // Center alignment puts the title in the middle of the bar, while the button overrides it with
    // CenterStart; at scale 1 the bar is 54dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp * scale)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The 44dp button is larger than the 26dp icon, so the tap area extends past the glyph.
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp * scale)
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBackIosNew,
                contentDescription = "返回",
                modifier = Modifier.size(26.dp * scale),
                tint = HealthReportTextPrimary
            )
        }

        // maxLines = 1 stops the title from wrapping past the fixed bar height.
        Text(
            text = "体检报告分析",
            fontSize = (18f * scale).sp,
            fontWeight = FontWeight.Normal,
            color = HealthReportTextPrimary,
            lineHeight = (21f * scale).sp,
            maxLines = 1
        )
    }
}

@Composable
private fun HealthReportUploadCard(
    scale: Float,
    onClick: () -> Unit
) {
    // Height follows width at 686:170, so a 343dp-wide card is 85dp tall; the clip rounds the
    // image corners by 8dp times scale.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(686f / 170f)
            .clip(RoundedCornerShape(8.dp * scale))
            .debounceClick(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // FillBounds stretches the drawable to the card, so it distorts unless it shares the
        // 686:170 ratio.
        Image(
            painter = painterResource(id = R.drawable.health_report_upload_entry),
            contentDescription = "上传体检报告",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
    }
}

/*
 * Draws the header above a list of past health report analyses, with every size multiplied by one
 * scale factor. The title and the count share a single Text as two styled spans. The sort label
 * and its icon form one tappable Row pinned to the right edge, while the caller holds the sort
 * state and handles the click.
 */

// History header: title with record count on the left, date sort control on the right.
@Composable
private fun HealthReportHistoryHeader(
    scale: Float,
    count: Int,
    sortState: HealthReportSortState,
    onSortClick: () -> Unit
) {
    // The height is 28dp times scale, and each child is positioned by its own alignment inside
    // this Box.
    Box(Modifier.fillMaxWidth().height(28.dp * scale)) {
        Text(
            buildAnnotatedString {
                // The title uses 17sp times scale in medium weight, and the count span that
                // follows uses 16sp in the secondary grey, so a count of 5 renders as "(5)".
                withStyle(SpanStyle(HealthReportTextPrimary, (17f * scale).sp, FontWeight.Medium)) {
                    append("历史分析记录")
                }
                withStyle(SpanStyle(HealthReportTextSecondary, (16f * scale).sp, FontWeight.Normal)) {
                    append("($count)")
                }
            },
            Modifier.align(Alignment.CenterStart),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The whole Row, label and icon together, takes the click, and onSortClick is handed to
        // debounceClick unchanged.
        Row(
            Modifier.align(Alignment.CenterEnd).debounceClick(onClick = onSortClick),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            Text(
                "按日期排序",
                color = Color.Black,
                fontSize = (15f * scale).sp,
                lineHeight = (22f * scale).sp,
                maxLines = 1
            )
            // At a scale of 1.2 this gap is 3.6dp.
            Spacer(Modifier.width(3.dp * scale))
            // The icon is drawn from the caller's sortState, so it changes only when the caller
            // passes a new state.
            HealthReportSortIcon(sortState, scale)
        }
    }
}

/*
 * Renders one health report analysis record as a tappable card. The card is a fixed-height, white,
 * rounded row: creation time, title and a status line on the left, and a detail arrow on the
 * right. Every size, spacing and font size is a base value multiplied by the caller's scale, so
 * the whole card grows or shrinks as one unit. The status line maps the item's status to a
 * matching icon and colour, and shows the item's own status text unchanged.
 */

@Composable
fun HealthReportRecordCard(
    item: HealthReportAnalysisUiItem,
    scale: Float,
    onClick: () -> Unit,
) {
    // Clip comes before background so the white fill follows the rounded corners. Padding comes
    // after the click modifier, so taps on the padded edges still count. The height is fixed, e.g.
    // at scale 1.2 it is 111 × 1.2 = 133.2 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((111f * scale).dp)
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(Color.White)
            .debounceClick(onClick = onClick)
            .padding(start = (16f * scale).dp, end = (10f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all width left after the arrow, so long text is cut
        // rather than pushing the arrow off the card.
        Column(modifier = Modifier.weight(1f)) {
            // Single lines with ellipsis keep the three rows inside the fixed card height.
            Text(
                text = item.createdAt,
                color = HealthReportTextSecondary,
                fontSize = (13f * scale).sp,
                lineHeight = (20f * scale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height((8f * scale).dp))
            Text(
                text = item.title,
                color = HealthReportTextPrimary,
                fontSize = (17f * scale).sp,
                fontWeight = FontWeight.Medium,
                lineHeight = (24f * scale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height((9f * scale).dp))
            HealthReportStatusRow(
                status = item.status,
                statusText = item.statusText,
                scale = scale,
            )
        }
        // The arrow sits outside the weighted column, so it always keeps its full scaled size of
        // 38 dp × scale.
        Image(
            painter = painterResource(R.drawable.health_report_card_arrow),
            contentDescription = "详情",
            modifier = Modifier.size((38f * scale).dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun HealthReportStatusRow(
    status: HealthReportAnalysisItemStatus,
    statusText: String,
    scale: Float,
) {
    // Without an else branch this when must cover every status, so adding a status fails to
    // compile until it gets an icon and a colour here.
    val statusIcon = when (status) {
        HealthReportAnalysisItemStatus.Completed -> R.drawable.health_report_status_success
        HealthReportAnalysisItemStatus.Failed -> R.drawable.health_report_status_failed
        HealthReportAnalysisItemStatus.Analyzing -> R.drawable.health_report_status_loading
    }
    val statusColor = when (status) {
        HealthReportAnalysisItemStatus.Completed -> HealthReportSuccessColor
        HealthReportAnalysisItemStatus.Failed -> HealthReportFailedColor
        HealthReportAnalysisItemStatus.Analyzing -> HealthReportAnalyzingColor
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the status text beside it already states the
        // status for accessibility.
        Image(
            painter = painterResource(statusIcon),
            contentDescription = null,
            modifier = Modifier.size((14f * scale).dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width((4f * scale).dp))
        // The text is coloured to match the icon and is not shortened by this composable, but it
        // is cut to one line.
        Text(
            text = statusText,
            color = statusColor,
            fontSize = (11f * scale).sp,
            lineHeight = (18f * scale).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Builds pieces of the health report analysis screen: a scalable empty-state block, a
 * sort-direction icon, and previews of the screen in its loading and empty states. Every size in
 * the pieces is multiplied by a caller-supplied scale factor, so one layout can be resized
 * uniformly.
 */

@Composable
private fun HealthReportEmptyContent(
    scale: Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        // The top padding grows with scale, so the block sits lower on larger layouts: at scale
        // 1.5 it is 108dp.
        Column(
            modifier = Modifier.padding(top = 72.dp * scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The description matches the heading text, so screen readers announce the same
            // message the image conveys.
            Image(
                painter = painterResource(R.drawable.preferential_empty),
                contentDescription = "暂无体检报告",
                modifier = Modifier.size(width = 174.dp * scale, height = 178.dp * scale),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(10.dp * scale))
            Text(
                text = "暂无体检报告",
                color = HealthReportTextPrimary,
                fontSize = (16f * scale).sp,
                lineHeight = (25f * scale).sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "上传报告后即可查看分析记录",
                color = HealthReportTextPrimary,
                fontSize = (15f * scale).sp,
                lineHeight = (25f * scale).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows the drawable chosen by iconRes for the given state, as a square whose side is 16dp times
 * scale.
 */
@Composable
private fun HealthReportSortIcon(
    state: HealthReportSortState,
    scale: Float,
) {
    Image(
        painter = painterResource(state.iconRes()),
        contentDescription = "排序",
        modifier = Modifier.size(16.dp * scale),
        contentScale = ContentScale.Fit,
    )
}

// Drawable shown for each sort direction.
private fun HealthReportSortState.iconRes(): Int = when (this) {
    HealthReportSortState.Default -> R.drawable.health_report_sort_none
    HealthReportSortState.Ascending -> R.drawable.health_report_sort_up_active
    HealthReportSortState.Descending -> R.drawable.health_report_sort_down_active
}

/**
 * Renders the screen's preview content with the list status set to Loading.
 */
@Preview
@Composable
private fun HealthReportAnalysisPreview() {
    HealthReportAnalysisPreviewContent(
        state = HealthReportAnalysisState(
            status = HealthReportAnalysisListStatus.Loading,
        ),
    )
}

/**
 * Same preview content with the Empty status, which exercises the empty-state layout.
 */
@Preview
@Composable
private fun HealthReportAnalysisEmptyPreview() {
    HealthReportAnalysisPreviewContent(
        state = HealthReportAnalysisState(
            status = HealthReportAnalysisListStatus.Empty,
        ),
    )
}

/*
 * Feeds a given analysis state into the analysis content for previews, with pull-to-refresh and
 * list state that do nothing, plus a Dp scaling operator.
 */
// Renders the analysis content for previews, with every callback left empty.
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun HealthReportAnalysisPreviewContent(
    state: HealthReportAnalysisState
) {
    // The indicator follows state.isRefreshing, but pulling triggers nothing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = {}
    )
    val listState = rememberLazyListState()
    // Arguments are positional, so their order must match the content function's parameters.
    HealthReportAnalysisContent(
        listState,
        state,
        pullRefreshState,
        {},
        {},
        {},
        {},
        {}
    )
}

/**
 * Scales the raw dp value, so 16.dp * 1.5f gives 24.dp.
 */
private operator fun Dp.times(scale: Float): Dp {
    return (value * scale).dp
}

/*
 * Draws the health report analysis page: a top bar over a pull-to-refresh list holding the upload
 * card, the history header and the report records. Every size is multiplied by
 * one scale factor taken from the available width. All data comes from the
 * HealthReportAnalysisState argument, and user actions go back out through the callbacks, so the
 * composable keeps no state of its own.
 */



/**
 * Must be called inside a BoxWithConstraints, because it reads maxWidth to size itself and uses
 * align to centre the column.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BoxWithConstraintsScope.healthReportAnalysisContentBody(
    listState: LazyListState,
    analysisState: HealthReportAnalysisState,
    pullRefreshState: PullRefreshState,
    onBackClick: () -> Unit,
    onUploadClick: () -> Unit,
    onSortClick: () -> Unit,
    onRetry: () -> Unit,
    onReportClick: (HealthReportAnalysisUiItem) -> Unit
) {
    // 设计稿宽度为 375, 以此折算缩放系数，并限制在合理范围内。
    val scale = (maxWidth.value / 375f).coerceIn(0.86f, 1.08f)
    // Example: a width of 600dp gives a ratio of 1.6, which is clamped to 1.08, so the column is
    // capped at 405dp and centred. A width of 320dp gives about 0.853, which is raised to 0.86;
    // the cap of 322.5dp is then wider than the screen, so fillMaxSize sets the width.
    val maxContentWidth = (375f * scale).dp
    val horizontalPadding = 12.dp * scale
    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = maxContentWidth)
            .align(Alignment.TopCenter)
    ) {
        // The top bar sits outside the refresh Box, so pulling down never moves it.
        HealthReportTopBar(scale, onBackClick)
        // pullRefresh sits on the Box that wraps the LazyColumn, so it picks up the list's
        // overscroll through nested scrolling.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
                .background(HealthReportPageBackground)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = horizontalPadding, top = 16.dp * scale, end = horizontalPadding, bottom = 16.dp * scale),
                verticalArrangement = Arrangement.spacedBy(16.dp * scale)
            ) {
                addHealthReportAnalysisItems(
                    state = analysisState,
                    scale = scale,
                    onUploadClicked = onUploadClick,
                    onSortClicked = onSortClick,
                    onReloadClicked = onRetry,
                    onRetryClicked = onReportClick
                )
            }
            // The indicator is declared last so it draws above the list. Its
            // spinner follows analysisState.isRefreshing, while pullRefreshState only supplies its
            // pull distance.
            PullRefreshIndicator(
                refreshing = analysisState.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.White,
                contentColor = HealthReportAnalyzingColor
            )
        }
    }
}

/*
 * Private helpers and composables for the health report analysis page. A tapped report is routed
 * by its status: open it, note it as still analyzing, or raise a failure dialog. Dialogs close
 * before their action runs, the page refreshes on every resume, and a load-more request fires when
 * scrolling nears the list's end. The content composable applies the system bar colours and places
 * the body in a full-size white box inset for safe drawing.
 */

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

@OptIn(ExperimentalMaterialApi::class)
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

/*
 * Shows a centered status block: a spinner while loading or a placeholder image otherwise, then a
 * message, then an action button when both its label and its handler are given. Every size and
 * font is multiplied by scale, so at 1.2 the 15 sp message becomes 18 sp.
 */

// Report state content: a loading indicator or placeholder image,
// the message text, and an optional action button.
@Composable
private fun HealthReportStateContent(
    text: String,
    showLoading: Boolean,
    actionText: String?,
    onActionClick: (() -> Unit)?,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // The Box takes its size from the caller's modifier and centers the column inside it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Exactly one of these two branches runs, and each adds its own gap before the
            // message: 14 dp after the spinner, 12 dp after the image.
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp * scale),
                    color = HealthReportAnalyzingColor
                )
                Spacer(modifier = Modifier.height(14.dp * scale))
            } else {
                // The height comes from the width through the aspect ratio, about 159 dp at scale
                // 1 (150 / 0.94382024), and Fit keeps the image inside that box without cropping.
                Image(
                    painter = painterResource(R.drawable.preferential_empty),
                    contentDescription = "\u4f53\u68c0\u62a5\u544a\u7f3a\u7701\u56fe",
                    modifier = Modifier
                        .width(150.dp * scale)
                        .aspectRatio(0.94382024f),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.height(12.dp * scale))
            }
            Text(
                text = text,
                color = HealthReportTextSecondary,
                fontSize = (scale * 15f).sp,
                textAlign = TextAlign.Center,
                lineHeight = (scale * 22f).sp
            )
            // If only one of the label or the callback is given, the button and its spacer are
            // hidden.
            if (actionText != null && onActionClick != null) {
                Spacer(modifier = Modifier.height(16.dp * scale))
                // The shape is clipped before the fill so the color follows the rounded outline; a
                // 22 dp radius is more than half of the 42 dp height, so the corners are capped at
                // 21 dp and the button becomes a full pill.
                Box(
                    modifier = Modifier
                        .width(126.dp * scale)
                        .height(42.dp * scale)
                        .clip(RoundedCornerShape(22.dp * scale))
                        .background(HealthReportAnalyzingColor)
                        .debounceClick {
                            // debounceClick's lambda calls onActionClick.
                            onActionClick()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = actionText,
                        color = Color.White,
                        fontSize = (scale * 15f).sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = (21f * scale).sp
                    )
                }
            }
        }
    }
}
