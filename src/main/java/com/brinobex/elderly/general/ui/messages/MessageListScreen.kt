/*
 * Renders the message list page and the plain helpers behind it. MessageListRoute collects
 * MessageListUiState from MessageListViewModel. It owns text-to-speech playback through TTSManager
 * and keeps the id of the card being read aloud, then passes plain state and callbacks down to
 * MessageListScreen. That screen lays out a header with filter pills over a pull-to-refresh body,
 * and picks a spinner, an error view or a card list from the status. MessageListLoadMoreEffect
 * asks for the next page when the list nears its end, while buildPagedMessageListUiState,
 * canLoadMore, shouldShowEmptyContent and resolveMessageActionState hold the paging, empty-state
 * and play-button rules as ordinary functions usable outside composition.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.LottiePlayIcon
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Fixed palette for this page. The header colour sits under the header image, and the page
 * background is also handed to the system bar setup so the bottom bar matches the page.
 */
private val MessageHeaderBackground = Color(0xFFFFE9B9)
private val MessagePageBackground = Color(0xFFF6F7FB)
private val MessageTextPrimary = Color(0xFF1E1E1E)
private val MessageTextBody = Color(0xFF323232)
private val MessageTextSecondary = Color(0xFF6E6C6A)
/**
 * Accent colour shared by the selected filter pill, the loading spinner, the retry button and the
 * pull-refresh indicator. Unlike the rest of the palette, it has internal visibility.
 */
internal val MessagePrimary = Color(0xFFFFA81D)
private val MessageUnread = Color(0xFFFF5448)

/**
 * Builds the pill label. The Unread pill appends the capped count only when at least one message
 * is unread, so 0 gives the bare label and 150 gives the label followed by 99+. The when is
 * exhaustive, so a new filter value will not compile until it has a label.
 */
fun MessageListFilter.label(unreadCount: Int): String = when (this) {
    MessageListFilter.Unread -> unreadCountLabel(unreadCount)?.let { "未读 $it" } ?: "未读"
    MessageListFilter.All -> "全部"
}

// 未读数为 0 时不显示数字，超过 99 显示 "99+"。
private fun unreadCountLabel(unreadCount: Int): String? {
    if (unreadCount <= 0) {
        return null
    }
    if (unreadCount > 99) {
        return "99+"
    }
    return unreadCount.toString()
}

/**
 * True only while a non-empty list is shown, no refresh or page load is in flight, and pages
 * remain. For example, currentPage 2 of lastPage 3 allows one more load, while 3 of 3 stops it.
 * MessageListLoadMoreEffect checks this before calling onLoadMore.
 */
val MessageListUiState.canLoadMore: Boolean
    get() = status == MessageListStatus.Content &&
        !isRefreshing &&
        !isLoadingMore &&
        currentPage < lastPage

/**
 * Also true when the source has messages but the selected filter leaves none visible, such as the
 * Unread filter when every loaded message is read. In that case the filter-specific empty text
 * appears instead of a blank list.
 */
val MessageListUiState.shouldShowEmptyContent: Boolean
    get() = status == MessageListStatus.Empty || visibleMessages.isEmpty()

/**
 * Slices a complete in-memory source into pages of ten and derives the rest of the UI state from
 * it. Page numbers are clamped on both sides: with 23 messages lastPage is (23 + 9) / 10 = 3, so
 * page 5 becomes 3 and page 0 becomes 1. An empty source still gives lastPage 1.
 */
fun buildPagedMessageListUiState(
    selectedFilter: MessageListFilter = MessageListFilter.Unread,
    sourceMessages: List<MessageListItem> = emptyList(),
    page: Int = 1,
    isRefreshing: Boolean = false,
    isLoadingMore: Boolean = false
): MessageListUiState {
    val pageSize = 10
    val safePage = page.coerceAtLeast(1)
    val actualSourceList = sourceMessages
    // 根据真实数据计算最大页数，如果没有真实数据则默认为 1
    val lastPage = ((actualSourceList.size + pageSize - 1) / pageSize).coerceAtLeast(1)
    val currentPage = safePage.coerceAtMost(lastPage)
    // 根据真实数据计算已加载的消息数量
    val visibleItemCount = pageSize * currentPage
    // Paging is applied before filtering. Page 1 takes the first ten source messages and then
    // keeps only those matching the filter, so the Unread view can show fewer than ten rows while
    // further unread messages sit on later pages.
    val visibleMessages = actualSourceList
        .take(visibleItemCount)
        .filterFor(selectedFilter)
    val availableFilters = listOf(MessageListFilter.Unread, MessageListFilter.All)
    // 根据真实数据计算未读数量
    val unreadCount = actualSourceList.count { it.isUnread }
    // Status depends only on whether the source is empty, so this builder never produces Loading
    // or LoadFailed. The unread count covers the whole source rather than only the loaded pages,
    // so the pill count can exceed the rows shown.
    return MessageListUiState(
        selectedFilter = selectedFilter,
        filters = availableFilters,
        visibleMessages = visibleMessages,
        unreadCount = unreadCount,
        status = if (actualSourceList.isEmpty()) {
            MessageListStatus.Empty
        } else {
            MessageListStatus.Content
        },
        currentPage = currentPage,
        lastPage = lastPage,
        isRefreshing = isRefreshing,
        isLoadingMore = isLoadingMore
    )
}

/**
 * Fixed sample messages in which only daily-walk-goal is unread. The Unread filter therefore has
 * exactly one row while All has six; adding the four mock extras makes ten, exactly one page.
 */
fun previewMessageListItems(): List<MessageListItem> = listOf(
    MessageListItem(
        id = "community-clinic",
        title = "周三下午社区北外医院骨...",
        summary = "北医三院骨科刘大夫将到社区一楼义诊……",
        timeText = "今天 09:30",
        category = MessageCategory.Broadcast
    ),
    MessageListItem(
        id = "match-signup-success",
        title = "赛事报名成功",
        summary = "您已成功报名泰安杯广场舞社区赛。",
        timeText = "昨天 18:10",
        category = MessageCategory.Captain
    ),
    MessageListItem(
        id = "daily-walk-goal",
        title = "今日目标散步20分钟",
        summary = "您今天散步时间为上午九点……",
        timeText = "昨天 15:25",
        category = MessageCategory.HealthGoal,
        isUnread = true
    ),
    MessageListItem(
        id = "device-bound",
        title = "设备绑定成功",
        summary = "智能血压计已成功绑定到您的健康档案。",
        timeText = "8月8日 10:12",
        category = MessageCategory.System
    ),
    MessageListItem(
        id = "heat-prevention",
        title = "社区防暑提醒",
        summary = "近期天气炎热，请减少中午时段外出。",
        timeText = "8月7日 08:30",
        category = MessageCategory.Broadcast
    ),
    MessageListItem(
        id = "profile-complete",
        title = "个人信息已完善",
        summary = "您的社区归属信息已更新。",
        timeText = "8月6日 16:40",
        category = MessageCategory.System
    )
)

// 独立的 mock 数据源：预览数据再追加几条消息。
fun messageListMockSourceItems(): List<MessageListItem> = previewMessageListItems() + listOf(
    MessageListItem(
        id = "morning-checkin",
        title = "晨间问候提醒",
        summary = "记得完成今日健康打卡，保持良好作息。",
        timeText = "8月5日 08:00",
        category = MessageCategory.HealthGoal
    ),
    MessageListItem(
        id = "team-practice",
        title = "队长训练通知",
        summary = "本周五下午三点在社区活动室集合。",
        timeText = "8月4日 14:20",
        category = MessageCategory.Captain
    ),
    MessageListItem(
        id = "service-upgrade",
        title = "服务升级提醒",
        summary = "系统将在夜间完成服务优化，不影响正常使用。",
        timeText = "8月3日 21:00",
        category = MessageCategory.System
    ),
    MessageListItem(
        id = "medication-reminder",
        title = "服药提醒已更新",
        summary = "您的晚间服药提醒时间已调整为七点半。",
        timeText = "8月2日 19:30",
        category = MessageCategory.HealthGoal
    )
)

/**
 * 消息列表路由层负责 ViewModel、语音播报与页面恢复时的刷新；
 * [MessageListScreen] 只接收状态和回调。
 */
@Composable
fun MessageListRoute(
    initialUnread: Boolean = false,
    onBackClick: () -> Unit,
    onMessageClick: (messageId: String) -> Unit,
    viewModel: MessageListViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // 路由参数交由 ViewModel 按需应用为初始筛选。
    LaunchedEffect(initialUnread) {
        // Runs on first composition and again only if initialUnread changes, not on every
        // recomposition.
        viewModel.applyInitialFilterIfNeeded(initialUnread)
    }

    // Collection pauses while the lifecycle is below STARTED; the resume effect below refreshes
    // the list on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Each filter keeps its own scroll state, so switching between Unread and All restores each
    // list's position. The active state goes to both the LazyColumn and the load-more effect, and
    // that effect restarts when it changes.
    val unreadListState = rememberLazyListState()
    val allListState = rememberLazyListState()
    val activeListState = when (uiState.selectedFilter) {
        MessageListFilter.Unread -> unreadListState
        MessageListFilter.All -> allListState
    }
    val context = LocalContext.current
    val isSpeaking by TTSManager.speakingState.collectAsState()
    val isPaused by TTSManager.pausedState.collectAsState()
    // Held only in remember, so it is lost when the route leaves composition or on a configuration
    // change.
    val playingItemId = remember { mutableStateOf<String?>(null) }

    // Clears the highlighted card once speech ends. A finished message goes back to the play icon,
    // and the next tap on it starts a fresh speak instead of toggling pause or resume.
    LaunchedEffect(isSpeaking) {
        if (!isSpeaking) {
            playingItemId.value = null
        }
    }

    // Shows each one-shot message once, then clears it in the ViewModel. Clearing resets the key,
    // so a later message triggers the effect again.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { message ->
            ToastUtils.showShort(message)
            viewModel.consumeMessage()
        }
    }

    // Runs on every resume, including the first one after entering. Returning from a detail page
    // therefore refreshes the list, and nothing needs undoing on pause.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshAfterDetail()
        onPauseOrDispose {}
    }

    DisposableEffect(Unit) {
        // TTS is initialised with the application context so the engine is not tied to this
        // screen's activity. On dispose only the local highlight is cleared; nothing here stops
        // playback.
        TTSManager.init(context.applicationContext, 1, 1)
        onDispose {
            playingItemId.value = null
        }
    }

    MessageListScreen(
        state = uiState,
        listState = activeListState,
        playingItemId = playingItemId.value,
        isSpeaking = isSpeaking,
        isPaused = isPaused,
        onBackClick = onBackClick,
        onFilterClick = viewModel::selectFilter,
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onRetry = viewModel::retry,
        onMessageClick = { item -> onMessageClick(item.id) },
        onPlayClick = { item ->
            if (playingItemId.value == item.id && isSpeaking) {
                // Tapping the card currently being spoken toggles pause and resume instead of
                // restarting. isPaused is the value at tap time, so the failure toast names the
                // action that was attempted.
                val toggled = if (isPaused) TTSManager.resumePlayback() else TTSManager.pausePlayback()
                if (!toggled) {
                    ToastUtils.showShort(if (isPaused) "继续播放失败" else "暂停播放失败")
                }
            } else {
                // Any other card, or the same card after speech has ended, starts new speech with
                // the text picked by resolvePlaybackText. Blank text only shows a toast and leaves
                // the current highlight alone.
                val text = item.resolvePlaybackText()
                if (text.isBlank()) {
                    ToastUtils.showShort("暂无可播报内容")
                } else {
                    // The id is recorded before speak and rolled back if speak returns false, so a
                    // failed start leaves no card showing the playing animation.
                    playingItemId.value = item.id
                    val played = TTSManager.speak(text, "x6_lingxiaoyue_pro", true, 1, 1)
                    if (!played) {
                        playingItemId.value = null
                        ToastUtils.showShort("语音播放暂不可用，请稍后重试")
                    }
                }
            }
        },
        modifier = modifier
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun MessageListScreen(
    state: MessageListUiState,
    listState: LazyListState,
    playingItemId: String?,
    isSpeaking: Boolean,
    isPaused: Boolean,
    onBackClick: () -> Unit,
    onFilterClick: (MessageListFilter) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onMessageClick: (MessageListItem) -> Unit,
    onPlayClick: (MessageListItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // System back goes through the same callback as the top bar's back arrow.
    BackHandler(onBack = onBackClick)
    ApplyPageSystemBars(lightBottomPageSystemBars(MessagePageBackground.toArgb()))
    // The header image starts at the very top, behind the status bar, and only the top bar is
    // pushed down by the status bar height. The safe-drawing bottom inset is added to the list's
    // bottom padding so the last card clears the navigation bar.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val systemBarsPadding = WindowInsets.safeDrawing.asPaddingValues()
    // The refreshing flag is driven entirely by state.isRefreshing. onRefresh only notifies the
    // ViewModel, which must flip that flag for the indicator to show and hide.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = onRefresh
    )

    MessageListLoadMoreEffect(
        listState = listState,
        state = state,
        onLoadMore = onLoadMore
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MessagePageBackground)
    ) {
        // The header image is fixed at 164 dp and the box is at least that tall. The top bar and
        // filter row are stacked over the image, with the filter row pinned to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 164.dp)
                .background(MessageHeaderBackground)
        ) {
            Image(
                painter = painterResource(R.drawable.message_list_header_bg),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(164.dp),
                contentScale = ContentScale.FillBounds
            )
            MessageTopBar(
                onBackClick = onBackClick,
                modifier = Modifier
                    .padding(top = statusBarTopPadding)
                    .fillMaxWidth()
            )
            MessageFilterRow(
                state = state,
                onFilterClick = onFilterClick,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 12.dp)
            )
        }

        // The body takes the remaining height, and pullRefresh wraps every status branch. The pull
        // gesture reaches it through scrolling of the child LazyColumn.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pullRefresh(pullRefreshState)
        ) {
            // Loading shows only a spinner and LoadFailed only the retry view; Content and Empty
            // both go to the LazyColumn.
            when (state.status) {
                MessageListStatus.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MessagePrimary
                )

                MessageListStatus.LoadFailed -> MessageListErrorContent(
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize()
                )

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = 24.dp + systemBarsPadding.calculateBottomPadding()
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // 无可显示消息时显示页面级空态。
                        if (state.shouldShowEmptyContent) {
                            // The empty state is a list item rather than a sibling view, so the
                            // body stays a scrollable list and pull-to-refresh still works when
                            // nothing is shown.
                            item {
                                MessageListEmptyContent(
                                    filter = state.selectedFilter,
                                    modifier = Modifier
                                        .fillParentMaxWidth()
                                        .heightIn(min = 360.dp)
                                )
                            }
                        } else {
                            // Keys use the message id so rows keep their identity across paging
                            // and refresh. Ids must be unique within visibleMessages because
                            // LazyColumn rejects duplicate keys.
                            items(
                                items = state.visibleMessages,
                                key = { item -> item.id }
                            ) { item ->
                                MessageCard(
                                    item = item,
                                    actionState = resolveMessageActionState(
                                        itemId = item.id,
                                        playingItemId = playingItemId,
                                        isSpeaking = isSpeaking,
                                        isPaused = isPaused
                                    ),
                                    onClick = { onMessageClick(item) },
                                    onPlayClick = { onPlayClick(item) }
                                )
                            }
                        }

                        if (state.status == MessageListStatus.Content && state.isLoadingMore) {
                            // 加载更多时追加的列表项。
                            item(content = messageListLoadingMoreItem)
                        }
                    }
                }
            }

            // 顶部只保留标准下拉动画，不额外占据内容流空间也不叠加文案。
            PullRefreshIndicator(
                refreshing = state.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.White,
                contentColor = MessagePrimary
            )
        }
    }
}

@Composable
private fun MessageListLoadMoreEffect(
    listState: LazyListState,
    state: MessageListUiState,
    onLoadMore: () -> Unit
) {
    // The effect restarts when the active list, the number of visible messages or canLoadMore
    // changes. A restart picks up the fresh state.canLoadMore that the collector captures, and
    // lets the flow emit again after a page arrives.
    LaunchedEffect(listState, state.visibleMessages.size, state.canLoadMore) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val totalItems = layoutInfo.totalItemsCount
            // "Near the end" means the last visible item is one of the last two. With 10 items,
            // index 8 or 9 on screen returns true, and an empty list never triggers a load.
            totalItems > 0 && lastVisibleIndex >= totalItems - 2
        }
            .distinctUntilChanged()
            .collect { shouldLoadMore ->
                if (shouldLoadMore && state.canLoadMore) {
                    onLoadMore()
                }
            }
    }
}

@Composable
private fun MessageListErrorContent(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reuses the empty-state picture. Unlike the Empty branch it has no scrollable list around it.
    Column(
        modifier = modifier.padding(top = 84.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.preferential_empty),
            contentDescription = null,
            modifier = Modifier.size(width = 174.dp, height = 178.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = messageListLoadFailedTitle(),
            color = MessageTextPrimary,
            fontSize = 16.sp,
            lineHeight = 24.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Clip comes before background and clickable so both the fill and the press ripple follow
        // the rounded corners. Padding applied after clickable keeps the whole button area
        // tappable.
        Box(
            modifier = Modifier
                .heightIn(min = 42.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MessagePrimary)
                .clickable(onClick = onRetry)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "重新加载",
                color = Color.White,
                fontSize = 15.sp
            )
        }
    }
}

@Composable
private fun MessageListEmptyContent(
    filter: MessageListFilter,
    modifier: Modifier = Modifier
) {
    // The caller supplies full width and a 360 dp minimum height; content hangs from the top
    // instead of being centred.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.padding(top = 72.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 消息列表空态复用通用优惠券缺省图。
            Image(
                painter = painterResource(R.drawable.preferential_empty),
                contentDescription = messageListEmptyTitle(filter),
                modifier = Modifier.size(width = 174.dp, height = 178.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = messageListEmptyTitle(filter),
                color = MessageTextPrimary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 25.sp
            )
        }
    }
}

/**
 * The empty text depends only on the selected filter, so Unread shows its own text even when read
 * messages exist.
 */
fun messageListEmptyTitle(filter: MessageListFilter): String = when (filter) {
    MessageListFilter.Unread -> "暂无未读消息"
    MessageListFilter.All -> "暂无消息"
}

fun messageListLoadFailedTitle(): String = "加载失败，请重新加载"

@Composable
private fun MessageTopBar(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    CenteredTitleTopBar(
        title = "消息列表",
        onBackClick = onBackClick,
        titleColor = MessageTextPrimary,
        modifier = modifier
    )
}

@Composable
private fun MessageFilterRow(
    state: MessageListUiState,
    onFilterClick: (MessageListFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Pills follow the order of state.filters, so the builder's Unread-then-All list decides
        // the layout. A pill is selected when its filter equals selectedFilter.
        state.filters.forEach { filter ->
            MessageFilterPill(
                label = filter.label(state.unreadCount),
                isSelected = filter == state.selectedFilter,
                onClick = { onFilterClick(filter) }
            )
        }
    }
}

@Composable
private fun MessageFilterPill(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val background = if (isSelected) MessagePrimary else Color.White.copy(alpha = 0.8f)
    val textColor = if (isSelected) Color.White else MessageTextPrimary
    // Shadow is applied before clip so the glow is drawn outside the round shape rather than cut
    // off. The remembered interaction source with no indication removes the ripple, leaving the
    // colour change as the only press feedback.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .shadow(
                elevation = if (isSelected) 4.dp else 3.dp,
                shape = CircleShape,
                ambientColor = if (isSelected) Color(0x59FFA81D) else Color(0x14000000),
                spotColor = if (isSelected) Color(0x59FFA81D) else Color(0x14000000)
            )
            .clip(CircleShape)
            .background(background)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            maxLines = 1
        )
    }
}

@Composable
internal fun MessageCard(
    item: MessageListItem,
    actionState: MessageActionState,
    onClick: () -> Unit,
    onPlayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip precedes background and clickable so the card ripple stays inside the rounded corners.
    // Padding comes last, so the whole card including its margin is tappable while the Row and the
    // unread dot sit inside the 16 dp inset.
    Box(
        modifier = modifier
            .heightIn(min = 97.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessageCategoryIcon(item.category)
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = item.title,
                    color = MessageTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = item.summary,
                    color = MessageTextBody,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = item.timeText,
                    color = MessageTextSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp,
                    maxLines = 1
                )
            }
            // The play button has its own click handler, so a tap on it plays or pauses instead of
            // opening the message.
            MessageActionButton(
                state = actionState,
                onClick = onPlayClick
            )
        }

        // The dot is aligned to the top end of the padded content area, then shifted 2 dp right
        // and 3 dp up.
        if (item.isUnread) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-3).dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MessageUnread)
            )
        }
    }
}

@Composable
private fun MessageCategoryIcon(category: MessageCategory) {
    Image(
        painter = painterResource(category.iconRes()),
        contentDescription = null,
        modifier = Modifier.size(56.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun MessageActionButton(
    state: MessageActionState,
    onClick: () -> Unit
) {
    // Only Playing animates. Paused covers both idle and paused speech, so this button shows those
    // two the same way.
    val isPlaying = state == MessageActionState.Playing
    val interactionSource = remember { MutableInteractionSource() }
    LottiePlayIcon(
        "play_button_message_list.lottie",
        isPlaying,
        null,
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    )
}

/**
 * Playing requires all three conditions: speech active, not paused, and this card's id recorded as
 * playing. A paused current card, any other card, or a null playingItemId all give Paused; for
 * example, while card a is speaking, card b is Paused.
 */
fun resolveMessageActionState(
    itemId: String,
    playingItemId: String?,
    isSpeaking: Boolean,
    isPaused: Boolean
): MessageActionState = if (isSpeaking && !isPaused && playingItemId == itemId) {
    MessageActionState.Playing
} else {
    MessageActionState.Paused
}

// 播报文本依次取正文、摘要、标题中第一个非空白的。
fun MessageListItem.resolvePlaybackText(): String {
    // ifBlank treats whitespace-only text as empty, so content made only of spaces falls back to
    // the summary. If all three are blank, the trimmed result is empty, and the route reports that
    // with a toast instead of speaking.
    return content.ifBlank { summary }.ifBlank { title }.trim()
}

/**
 * An exhaustive when, so adding a category fails to compile until it has an icon.
 */
private fun MessageCategory.iconRes(): Int = when (this) {
    MessageCategory.Broadcast -> R.drawable.message_ic_broadcast
    MessageCategory.Captain -> R.drawable.message_ic_captain
    MessageCategory.HealthGoal -> R.drawable.message_ic_health_goal
    MessageCategory.System -> R.drawable.message_ic_system
}

@Composable
private fun MessageListScreenPreview() {
    ElderlyGeneralTheme {
        // Uses the default state, whose source is empty. It therefore renders the empty branch
        // with the Unread filter selected and a bare Unread label.
        MessageListScreen(
            state = buildPagedMessageListUiState(),
            listState = rememberLazyListState(),
            playingItemId = null,
            isSpeaking = false,
            isPaused = false,
            onBackClick = {},
            onFilterClick = {},
            onRefresh = {},
            onLoadMore = {},
            onRetry = {},
            onMessageClick = {},
            onPlayClick = {}
        )
    }
}
