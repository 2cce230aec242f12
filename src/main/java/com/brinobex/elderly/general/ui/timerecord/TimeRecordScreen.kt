/*
 * Builds the time record page: a pull-to-refresh list of memory cards grouped into titled
 * sections, with paging near the end of the list and auto-play for one video at a time.
 * TimeRecordRoute reads page state from the view model, shows its messages as toasts and holds the
 * active video id, then passes plain values and callbacks to TimeRecordScreen. Each card reports
 * where its video player sits inside the card, and the screen adds that to the card's list offset
 * to find a player fully inside the viewport once scrolling stops. Cards render a video player or
 * an image grid, then text that shortens to three lines with an expand link, then an author and
 * time line.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ElderV6MemoryItem
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest

@Composable
fun TimeRecordRoute(
    onBackClick: () -> Unit,
    onImageRecordClick: (ElderV6MemoryItem, Int) -> Unit = { _, _ -> },
    onVideoRecordClick: (ElderV6MemoryItem) -> Unit = {},
    viewModel: TimeRecordViewModel = viewModel(),
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(TimeRecordPageBackground.toArgb()))
    val state by viewModel.pageState.collectAsStateWithLifecycle()
    // The id of the video allowed to play is kept here rather than in the view model, so it is
    // reset whenever this route leaves composition; TimeRecordScreen sets it to a fully visible
    // video and cards clear it to null when their video finishes.
    var activeVideoId by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so load() runs once when the route first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
    // Clearing the message sets it back to null, which restarts this effect with nothing to do;
    // the same text sent again later therefore still shows a new toast.
    LaunchedEffect(state.message) {
        if (state.message != null) {
            ToastUtils.showShort(state.message)
            viewModel.clearMessage()
        }
    }

    TimeRecordScreen(
        memories = state.memories,
        isLoading = state.isLoading,
        isLoadingMore = state.isLoadingMore,
        onBackClick = onBackClick,
        activeVideoId = activeVideoId,
        onActiveVideoChange = { activeVideoId = it },
        onImageRecordClick = onImageRecordClick,
        onVideoRecordClick = onVideoRecordClick,
        onRefresh = { viewModel.load(true) },
        onLoadMore = viewModel::loadMore,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeRecordScreen(
    memories: List<ElderV6MemoryItem>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    onBackClick: () -> Unit,
    activeVideoId: String?,
    onActiveVideoChange: (String?) -> Unit,
    onImageRecordClick: (ElderV6MemoryItem, Int) -> Unit,
    onVideoRecordClick: (ElderV6MemoryItem) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Wrapped so the long-running effect below always calls the latest callback without having to
    // restart when the lambda changes.
    val currentOnActiveVideoChange = rememberUpdatedState(onActiveVideoChange)
    val sections = remember(memories) { groupMemoriesBySections(memories) }
    // Contains the record keys of the items with a video, in list order, so firstNotNullOfOrNull
    // below picks the earliest fully visible video.
    val videoItemKeys = remember(memories) {
        memories.filter { it.hasVideo() }.map { it.recordKey() }.toSet()
    }
    // Maps a record key to its video player's top and bottom in pixels, measured from the top of
    // its card; cards add entries as they are positioned and remove them when they leave
    // composition.
    val videoItemOffsets = remember { mutableStateMapOf<String, Pair<Int, Int>>() }

    // Restarts when the set of video items changes; with no video items there is nothing to
    // auto-play, so no flow is collected.
    LaunchedEffect(listState, videoItemKeys) {
        if (videoItemKeys.isEmpty()) return@LaunchedEffect
        snapshotFlow {
            // Emitting null during a scroll makes collectLatest cancel any switch still waiting in
            // its delay.
            if (listState.isScrollInProgress) return@snapshotFlow null
            val layoutInfo = listState.layoutInfo
            // Content padding is taken off both ends, so a player under the top or bottom padding
            // does not count as visible.
            val viewportTop = layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding
            val viewportBottom = layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding
            videoItemKeys.firstNotNullOfOrNull { key ->
                val offsets = videoItemOffsets[key] ?: return@firstNotNullOfOrNull null
                // Lazy item keys carry RecordKeyPrefix, so the same prefix must be added here to
                // match the key used in items() below; section headers and the footer never match.
                val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.key == "$RecordKeyPrefix$key" }
                    ?: return@firstNotNullOfOrNull null
                // Card offsets are measured from the card top, which is the item top, so adding
                // the item's offset gives list coordinates; e.g. an item at offset 400 with player
                // offsets (16, 216) spans 416..616 and counts as visible in a 0..1200 viewport.
                val itemTop = itemInfo.offset + offsets.first
                val itemBottom = itemInfo.offset + offsets.second
                key.takeIf { itemTop >= viewportTop && itemBottom <= viewportBottom }
            }
        }
            .collectLatest { visibleVideoKey ->
                if (visibleVideoKey == null) return@collectLatest
                // 滚动停稳后再切换当前播放的视频
                delay(TimeRecordAutoPlaySettleMs)
                // Checked again after the delay because a scroll may have started during the wait
                // without a new value reaching the collector yet.
                if (!listState.isScrollInProgress) {
                    currentOnActiveVideoChange.value(visibleVideoKey)
                }
            }
    }

    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    // Restarts whenever the list or a loading flag changes, so the distinctUntilChanged state
    // starts fresh after each page; if the end is still in view when a page arrives, loading is
    // asked for again.
    LaunchedEffect(listState, memories, isLoading, isLoadingMore) {
        // No check runs while a load is active, which keeps loadMore from being called twice for
        // the same page.
        if (memories.isEmpty() || isLoading || isLoadingMore) return@LaunchedEffect
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            // totalItemsCount includes section headers and the footer; e.g. with 20 items, seeing
            // index 18 gives 18 >= 20 - 2 and loads more, while an empty visible list gives -1 and
            // never triggers.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisibleIndex >= layoutInfo.totalItemsCount - LoadMoreAheadCount
        }
            .distinctUntilChanged()
            .collect { shouldLoadMore -> if (shouldLoadMore) currentOnLoadMore.value() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TimeRecordPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TimeRecordTopBar(onBackClick = onBackClick)
        // The refresh indicator is driven by isLoading alone, so first loads and refreshes both
        // show it; loading more shows the footer row instead.
        PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The empty content draws nothing while isLoading is true, so a first load shows only
            // the refresh indicator.
            if (memories.isEmpty()) {
                TimeRecordEmptyContent(isLoading = isLoading)
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 24.dp, top = 8.dp),
                ) {
                    // Lazy keys must be unique in one list, so section titles must differ from one
                    // another and recordKey must differ between records.
                    sections.forEach { (sectionTitle, sectionItems) ->
                        item(key = "section_$sectionTitle") {
                            TimeRecordSectionHeader(sectionTitle)
                        }
                        // The card composable is the item's root, so the item's top in the list is
                        // the card's top, which the auto-play offset sum above depends on.
                        items(sectionItems, key = { "$RecordKeyPrefix${it.recordKey()}" }) { item ->
                            TimeRecordCard(
                                item = item,
                                isActiveVideo = activeVideoId == item.recordKey(),
                                onVideoFinished = { onActiveVideoChange(null) },
                                onImageClick = { index -> onImageRecordClick(item, index) },
                                onVideoClick = { onVideoRecordClick(item) },
                                onVideoItemOffsetsChanged = { offsets ->
                                    val key = item.recordKey()
                                    if (offsets == null) {
                                        // A null means the card left composition or changed
                                        // record, so its player can no longer be chosen for
                                        // auto-play.
                                        videoItemOffsets.remove(key)
                                    } else {
                                        videoItemOffsets[key] = offsets
                                    }
                                },
                            )
                        }
                    }
                    // The footer is appended after every section, so it is always the list's last
                    // item while more is loading.
                    if (isLoadingMore) {
                        item(key = "loading_more_footer") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = TimeRecordTextSecondary,
                                )
                                Text(
                                    text = "加载中…",
                                    color = TimeRecordTextSecondary,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TimeRecordTopBar(
    onBackClick: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // matchParentSize lets the Box take its size from the title column while the background
        // image fills that box and extends under the status bar.
        Image(
            painter = painterResource(id = com.brinobex.elderly.general.R.drawable.bg_topbar_timerecord),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier) {
            // This spacer takes the height of the status bar, so the title row starts below it
            // while the background image is still drawn behind it.
            Spacer(modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars))
            CenteredTitleTopBar(
                "时光记",
                onBackClick,
                TimeRecordTextPrimary,
            )
        }
    }
}

@Composable
private fun TimeRecordSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(top = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(width = 4.dp, height = 18.dp)
                .background(TimeRecordAccent, RoundedCornerShape(2.dp)),
        )
        Text(
            text = title,
            color = TimeRecordTextPrimary,
            fontSize = 16.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun TimeRecordCard(
    item: ElderV6MemoryItem,
    isActiveVideo: Boolean,
    onVideoFinished: () -> Unit,
    onImageClick: (Int) -> Unit,
    onVideoClick: () -> Unit,
    onVideoItemOffsetsChanged: (Pair<Int, Int>?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // Float.MIN_VALUE marks a card not yet positioned; video offsets are only reported after this
    // holds a real window top.
    val cardTop = remember { mutableFloatStateOf(Float.MIN_VALUE) }
    // Keyed on the record key, so the offsets entry is removed both when the card leaves
    // composition and when the same slot is reused for another record.
    DisposableEffect(item.recordKey()) {
        onDispose { onVideoItemOffsetsChanged(null) }
    }
    Column(
        modifier = modifier
            .onGloballyPositioned { cardTop.floatValue = it.boundsInWindow().top }
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.15f),
                spotColor = Color.Black.copy(alpha = 0.15f),
            )
            .clip(shape)
            .background(Color.White),
    ) {
        // A video item shows only its player even if it also has images; the image grid is used
        // only when there is no video.
        if (item.hasVideo()) {
            TimeRecordVideoPlayer(
                videoUrl = item.videoUrl.orEmpty(),
                coverUrl = item.videoCoverUrl,
                durationSeconds = 0,
                isActive = isActiveVideo,
                onRequestPlay = onVideoClick,
                onPlaybackFinished = onVideoFinished,
                onActiveSurfaceClick = onVideoClick,
                modifier = Modifier
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                    .onGloballyPositioned { coordinates ->
                        val bounds = coordinates.boundsInWindow()
                        // Both bounds are window coordinates, so subtracting the card's window top
                        // gives offsets that stay the same while the list scrolls; e.g. card top
                        // 500 and player 516..716 report (16, 216).
                        val top = cardTop.floatValue
                        if (top != Float.MIN_VALUE) {
                            onVideoItemOffsetsChanged(
                                ((bounds.top - top).roundToInt()) to ((bounds.bottom - top).roundToInt()),
                            )
                        }
                    },
            )
            Spacer(modifier = Modifier.height(12.dp))
        } else {
            // An item with neither a video nor any images shows no media area and no gap before
            // its text.
            val images = item.visibleImageUrls()
            if (images.isNotEmpty()) {
                TimeRecordImageGrid(
                    images = images,
                    totalImageCount = item.totalImageCount(),
                    onImageClick = onImageClick,
                    modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        TimeRecordContentText(
            content = item.content.orEmpty(),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val authorPart = item.authorName?.trim().orEmpty()
        val timePart = formatMemoryPublishTimeLabel(item.publishTime)
        // Joins the parts with two spaces only when both are present; with neither present the
        // text is empty but its padding still takes space.
        val metaText = when {
            authorPart.isNotEmpty() && timePart.isNotEmpty() ->
                "$authorPart  $timePart"
            authorPart.isNotEmpty() -> authorPart
            timePart.isNotEmpty() -> timePart
            else -> ""
        }
        Text(
            text = metaText,
            color = TimeRecordTextSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 12.dp),
        )
    }
}

/**
 * The line limit both for the collapsed text and for the line whose end gives the first cut
 * position in TimeRecordContentText.
 */
private const val TimeRecordCollapsedContentMaxLines = 3

@Composable
private fun TimeRecordContentText(
    content: String,
    modifier: Modifier = Modifier,
) {
    // These three states are keyed on content, so a different text starts again from plain text
    // with a cut at its full length.
    var isExpanded by remember(content) { mutableStateOf(false) }
    var isOverflowing by remember(content) { mutableStateOf(false) }
    // content.length means no cut has been measured yet; onTextLayout checks for this value to
    // pick the first cut from the layout.
    var cutOffset by remember(content) { mutableStateOf(content.length) }

    val linkStyles = TextLinkStyles(style = SpanStyle(color = TimeRecordLink))
    val annotated = buildAnnotatedString {
        when {
            // Once expanded, the whole text is shown with a collapse link; collapsing again reuses
            // the saved cutOffset, so no new measuring is needed.
            isOverflowing && isExpanded -> {
                append(content)
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "collapse",
                        styles = linkStyles,
                        linkInteractionListener = { isExpanded = false },
                    )
                ) { append(" 收起") }
            }
            isOverflowing -> {
                // The cut is clamped so a stale offset can never go past the text, and trailing
                // spaces and line breaks are trimmed so the ellipsis follows the last visible
                // character.
                val cutText = content.substring(0, cutOffset.coerceIn(0, content.length))
                    .let { raw ->
                        var i = raw.length
                        while (i > 0 && (raw[i - 1] == ' ' || raw[i - 1] == '\n')) i--
                        raw.substring(0, i)
                    }
                append(cutText)
                append("…")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "expand",
                        styles = linkStyles,
                        linkInteractionListener = { isExpanded = true },
                    )
                ) { append("全文") }
            }
            else -> append(content)
        }
    }

    Text(
        text = annotated,
        modifier = modifier,
        color = TimeRecordTextBody,
        fontSize = 14.sp,
        lineHeight = 24.sp,
        maxLines = if (isExpanded) Int.MAX_VALUE else TimeRecordCollapsedContentMaxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout ->
            // 折叠时仍溢出：先截到最后一行末尾，之后每次回退一个字符，直到「…全文」能放下
            if (!isExpanded && layout.hasVisualOverflow) {
                isOverflowing = true
                // First overflow cuts at the visible end of the third line, e.g. offset 58; the
                // next layout adds the ellipsis and link, and each further overflow moves back one
                // character (57, 56, and so on) until the whole line fits.
                cutOffset = if (cutOffset == content.length) {
                    layout.getLineEnd(TimeRecordCollapsedContentMaxLines - 1, visibleEnd = true)
                } else {
                    cutOffset - 1
                }.coerceAtLeast(0)
            }
        },
    )
}

@Composable
private fun TimeRecordImageGrid(
    images: List<String>,
    totalImageCount: Int = images.size,
    onImageClick: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    if (images.isEmpty()) return
    // At most nine images are shown; totalImageCount may be larger than the list passed in, so the
    // overflow count is based on the total, e.g. 12 total with 9 shown gives +3.
    val visible = images.take(9)
    val overflowCount = (totalImageCount - visible.size).coerceAtLeast(0)
    // A single image fills the width at 16:9 and still shows the overflow count, e.g. a total of 3
    // with one visible shows +2.
    if (visible.size == 1) {
        TimeRecordGridCell(
            imageUrl = visible.first(),
            hiddenCount = overflowCount,
            onClick = { onImageClick(0) },
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
        )
        return
    }
    // Two to four images use two columns and five to nine use three, e.g. four images form a 2×2
    // block and five form rows of three and two.
    val columns = if (visible.size <= 4) 2 else 3
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        visible.chunked(columns).forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEachIndexed { colIndex, imageUrl ->
                    val flatIndex = rowIndex * columns + colIndex
                    TimeRecordGridCell(
                        imageUrl = imageUrl,
                        hiddenCount = if (flatIndex == visible.lastIndex) overflowCount else 0,
                        onClick = { onImageClick(flatIndex) },
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                    )
                }
                // Pads a short last row with empty weighted slots so its cells keep the same width
                // as full rows, e.g. five images in three columns add one spacer to the second
                // row.
                repeat(columns - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun TimeRecordGridCell(
    imageUrl: String,
    hiddenCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(TimeRecordMediaBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        TimeRecordImage(
            url = imageUrl,
            modifier = Modifier.matchParentSize(),
            crossfade = true,
        )
        // The dark overlay and count are drawn only on a cell that has hidden images, which in the
        // grid is only the last visible cell.
        if (hiddenCount > 0) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+$hiddenCount",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun TimeRecordEmptyContent(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returns without drawing while loading, so the placeholder never shows under the refresh
    // indicator.
    if (isLoading) return
    Box(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(id = com.brinobex.elderly.general.R.drawable.timerecord_placeholder_norecord),
                contentDescription = "",
                modifier = Modifier.size(width = 168.dp, height = 168.dp),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = "暂无时光记录",
                color = TimeRecordTextSecondary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
    }
}

/**
 * Used both for the lazy item keys and for matching them in the auto-play check, so changing it in
 * one place changes both.
 */
private const val RecordKeyPrefix = "record_"

/**
 * How long the list must stay still before a newly found visible video becomes the active one.
 */
private const val TimeRecordAutoPlaySettleMs = 300L

/**
 * How many items before the end of the list, counting headers and the footer, the next page is
 * requested.
 */
private const val LoadMoreAheadCount = 2

/**
 * Also passed as an ARGB int to the system bar setup in TimeRecordRoute, so the bottom bar matches
 * the page background.
 */
val TimeRecordPageBackground: Color = Color(0xFFF5F6FA)

val TimeRecordAccent: Color = Color(0xFFFF8800)

val TimeRecordTextPrimary: Color = Color(0xFF1E1E1E)

val TimeRecordTextBody: Color = Color(0xFF6E6C6A)

val TimeRecordTextSecondary: Color = Color(0xFF6E6C6A)

val TimeRecordLink: Color = Color(0xFF576B95)

val TimeRecordMediaBackground: Color = Color(0xFFF0F1F5)

/**
 * Shows the empty state with loading off, so the placeholder image and text are drawn.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 740)
@Composable
private fun TimeRecordEmptyPreview() {
    ElderlyGeneralTheme {
        TimeRecordEmptyContent(isLoading = false)
    }
}

@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable
private fun TimeRecordListPreview() {
    ElderlyGeneralTheme {
        TimeRecordEmptyContent(isLoading = false)
    }
}
