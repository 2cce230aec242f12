/*
 * Renders a full-screen stage of digital roles in a vertical pager. Each role shows one or more
 * scenes as video or image, and a role with several scenes gets an inner horizontal pager. Both
 * pagers loop endlessly by using Int.MAX_VALUE pages and mapping each page number to a list index
 * through DigitalRoleLoop. Settled pages pass through a DigitalRolePagerSelectionTracker before
 * they are reported upward, and the external selectedRoleIndex and sceneIndexes values are applied
 * back by scrolling the pagers. The stage also records dwell statistics for the visible role,
 * releases the shared player when it leaves composition, and fades video scenes into an optional
 * end image. Each scene's opening line is handed to onShowSceneOpening once per settled,
 * foreground visit.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.PainterState
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.rememberAsyncImageState
import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.app.HomeRoleDwell
import com.brinobex.elderly.general.app.UmengInitializer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Pages kept composed on each side of the visible role page, so a neighbouring role's media can be
 * prepared before the user swipes to it.
 */
private const val PRELOAD_PAGE_COUNT = 1
/**
 * Serves both as the image fade duration and as the wait after a video ends before its player is
 * removed, so the player stays in place until the end image is fully opaque.
 */
private const val SCENE_IMAGE_FADE_MS = 350

/**
 * Entry point that owns the shared-player release and the dwell tracking, and wraps the pager so
 * that a new set of roles starts with fresh pager state.
 */
@Composable
fun DigitalRoleVideoStage(
    roles: List<DigitalRoleItem>,
    selectedRoleIndex: Int,
    sceneIndexes: Map<Int, Int>,
    isVideoPageActive: Boolean,
    onRolePageSettled: (Int) -> Unit,
    onSceneIndexChanged: (Int) -> Unit = {},
    onShowSceneOpening: suspend (DigitalRoleItem, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    // 离开组合时释放共享播放器。
    DisposableEffect(Unit) {
        // Registered before the empty-roles return, so the release also runs when the stage has
        // only shown the empty black box.
        DigitalRoleVideoStageDisposeEffect()
    }

    // The pager indexes roles by page number, which cannot work on an empty list, so it is never
    // composed in that case.
    if (roles.isEmpty()) {
        Box(modifier.fillMaxSize().background(Color.Black))
        return
    }

    // SDK 就绪后按当前可见角色统计停留，页面暂停或离开时结束本段统计。
    val sdkReady by UmengInitializer.initialized.collectAsStateWithLifecycle()
    // Checkpoint jobs run in this composition-scoped scope, so they are also cancelled when the
    // stage leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the role id and source of the settled role page, as reported by the pager. It stays
    // null until a settled page with a non-null id has been seen.
    var visibleRole by remember { mutableStateOf<Pair<Int, Int?>?>(null) }
    val currentVisibleRole = visibleRole
    if (sdkReady && currentVisibleRole != null) {
        // Keyed by the pair. When the visible role changes, for example from (7, 2) to (8, null),
        // the old effect cancels its checkpoint job and flushes role 7 before a new aggregator
        // starts for role 8. If sdkReady turns false, the effect leaves composition and flushes in
        // the same way.
        LifecycleResumeEffect(currentVisibleRole) {
            val aggregator = HomeRoleDwell(currentVisibleRole.first, currentVisibleRole.second)
            val job = scope.launch { runCheckpoints(aggregator) }
            DigitalRoleVideoStagePauseOrDisposeEffect(this, job, aggregator)
        }
    }

    // 角色集合变化时按身份 key 重建分页。
    key(roles.map { it.id to it.profileId }) {
        // Because of the enclosing key, a changed list of id/profileId pairs discards the pager
        // state, the trackers and firstFrameReady. The pager then restarts on the page centred on
        // selectedRoleIndex.
        DigitalRoleVideoPager(
            roles = roles,
            selectedRoleIndex = selectedRoleIndex,
            sceneIndexes = sceneIndexes,
            isVideoPageActive = isVideoPageActive,
            onRolePageSettled = onRolePageSettled,
            onVisibleRoleChanged = { visibleRole = it },
            onSceneIndexChanged = onSceneIndexChanged,
            onShowSceneOpening = onShowSceneOpening,
            modifier = modifier
        )
    }
}

@Composable
private fun DigitalRoleVideoPager(
    roles: List<DigitalRoleItem>,
    selectedRoleIndex: Int,
    sceneIndexes: Map<Int, Int>,
    isVideoPageActive: Boolean,
    onRolePageSettled: (Int) -> Unit,
    onVisibleRoleChanged: (Pair<Int, Int?>) -> Unit,
    onSceneIndexChanged: (Int) -> Unit,
    onShowSceneOpening: suspend (DigitalRoleItem, String) -> Unit,
    modifier: Modifier
) {
    val roleCount = roles.size
    // The initial page is only used when the pager state is first created. Later changes to
    // selectedRoleIndex are applied by the scroll effect below.
    val initialPage = remember(roleCount, selectedRoleIndex) {
        DigitalRoleLoop.centeredPage(selectedRoleIndex, roleCount)
    }
    // With Int.MAX_VALUE pages the pager never reaches an end; every page number is mapped to a
    // role with DigitalRoleLoop.indexOf.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        initialPageOffsetFraction = 0f,
        pageCount = { Int.MAX_VALUE }
    )
    val isRoleDragging by pagerState.interactionSource.collectIsDraggedAsState()
    // One tracker exists per pager state. It is consulted on every emitted settle state and reset
    // before each programmatic scroll.
    val roleSelectionTracker = remember(pagerState) { DigitalRolePagerSelectionTracker() }
    // The collectors below start only once per pagerState, so they read the role list and
    // callbacks through these holders instead of restarting when those change.
    val latestRoles by rememberUpdatedState(roles)
    val latestOnVisibleRoleChanged by rememberUpdatedState(onVisibleRoleChanged)
    val latestOnRolePageSettled by rememberUpdatedState(onRolePageSettled)
    // Shared by all role pages. It becomes true once any page reports its first video frame or a
    // loaded image, after which every page may preload. Nothing here sets it back to false.
    var firstFrameReady by remember { mutableStateOf(false) }

    // snapshotFlow emits only when the pair changes, so staying on one role does not report it
    // again. A role with a null id yields null and is skipped, which leaves the last reported role
    // in place.
    LaunchedEffect(pagerState) {
        snapshotFlow {
            val loopPage = pagerState.settledPage
            val role = latestRoles[DigitalRoleLoop.indexOf(loopPage, latestRoles.size)]
            role.id?.let { it to role.source }
        }.collect { role ->
            if (role != null) latestOnVisibleRoleChanged(role)
        }
    }

    // 页面落定后交给选择追踪器判定，再通知角色页变化。
    LaunchedEffect(pagerState) {
        // The drag and scroll flags are part of the emitted value, so the tracker also sees when a
        // drag or scroll starts and stops, not only page changes. onRolePageSettled receives the
        // raw loop page, not the role index. A page resting off its snap position counts as
        // scrolling: between the drag's end and the settle animation's start neither flag is set.
        snapshotFlow {
            Triple(
                pagerState.settledPage,
                isRoleDragging,
                pagerState.isScrollInProgress || pagerState.currentPageOffsetFraction != 0f
            )
        }.distinctUntilChanged()
            .collect { (settledPage, dragging, scrolling) ->
                if (roleSelectionTracker.settledSelection(settledPage, dragging, scrolling) != null) {
                    latestOnRolePageSettled(settledPage)
                }
            }
    }

    // 外部选中的角色变化时，按最短距离滚动到对应页。
    LaunchedEffect(selectedRoleIndex, roleCount) {
        // The delta is measured from the settled loop page, and the pager jumps without animation
        // to currentLoopPage + delta. It therefore stays near its current loop position instead of
        // returning to the centre.
        val currentLoopPage = pagerState.settledPage
        val delta = DigitalRoleLoop.shortestDelta(
            DigitalRoleLoop.indexOf(currentLoopPage, roleCount),
            selectedRoleIndex,
            roleCount
        )
        // A zero delta means the settled page already maps to the selected role, so neither a
        // scroll nor a tracker reset happens.
        if (delta != 0) {
            roleSelectionTracker.reset()
            pagerState.scrollToPage(currentLoopPage + delta)
        }
    }

    // Users can swipe between roles only while isVideoPageActive is true; the programmatic scroll
    // above works regardless.
    VerticalPager(
        state = pagerState,
        beyondViewportPageCount = PRELOAD_PAGE_COUNT,
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color.Black),
        userScrollEnabled = isVideoPageActive
    ) { page ->
        val role = roles[DigitalRoleLoop.indexOf(page, roleCount)]
        // currentPage switches to the nearer page in the middle of a swipe, so a page can be
        // current while it is still moving. isSettledPage is true only while the pager is idle on
        // that page.
        val isCurrentPage = pagerState.currentPage == page
        val isSettledPage = !pagerState.isScrollInProgress && pagerState.settledPage == page
        Box(modifier = Modifier.fillMaxSize().clipToBounds().background(Color.Black)) {
            // The scene is looked up by role id. A role without an id or without an entry starts
            // at scene 0.
            val sceneIndex = role.id?.let(sceneIndexes::get) ?: 0
            DigitalRoleVideoPage(
                role = role,
                sceneIndex = sceneIndex,
                isCurrentPage = isCurrentPage,
                isSettledPage = isSettledPage,
                canPreload = firstFrameReady,
                onFirstFrameReady = { firstFrameReady = true },
                onSceneIndexChanged = onSceneIndexChanged,
                onShowSceneOpening = onShowSceneOpening,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun DigitalRoleVideoPage(
    role: DigitalRoleItem,
    sceneIndex: Int,
    isCurrentPage: Boolean,
    isSettledPage: Boolean,
    canPreload: Boolean,
    onFirstFrameReady: () -> Unit,
    onSceneIndexChanged: (Int) -> Unit,
    onShowSceneOpening: suspend (DigitalRoleItem, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The scene list is recomputed only when the role object changes. More than one scene gets a
    // looping horizontal pager; otherwise the single media is shown directly.
    val scenes = remember(role) { role.sceneVideos() }

    Box(modifier = modifier.fillMaxSize().clipToBounds().background(Color.Black)) {
        if (scenes.size > 1) {
            val sceneCount = scenes.size
            // Keyed on role.id and sceneCount. Later sceneIndex changes arrive through the scroll
            // effect below, not through this value.
            val initialPage = remember(role.id, sceneCount) {
                DigitalRoleLoop.centeredPage(sceneIndex, sceneCount)
            }
            val pagerState = rememberPagerState(
                initialPage = initialPage,
                initialPageOffsetFraction = 0f,
                pageCount = { Int.MAX_VALUE }
            )
            val isSceneDragging by pagerState.interactionSource.collectIsDraggedAsState()
            val sceneSelectionTracker = remember(pagerState) { DigitalRolePagerSelectionTracker() }
            // Scene reports are suppressed while this role page is not current, for example while
            // it is composed as a preloaded neighbour.
            val isActive by rememberUpdatedState(isCurrentPage)
            val latestOnSceneIndexChanged by rememberUpdatedState(onSceneIndexChanged)
            val latestSceneCount by rememberUpdatedState(sceneCount)

            // Uses the same settle pipeline as the role pager. The reported value is the scene
            // index, obtained by reducing the loop page with the latest scene count.
            LaunchedEffect(pagerState) {
                snapshotFlow {
                    Triple(
                        pagerState.settledPage,
                        isSceneDragging,
                        pagerState.isScrollInProgress || pagerState.currentPageOffsetFraction != 0f
                    )
                }.distinctUntilChanged()
                    .collect { (scenePage, dragging, scrolling) ->
                        if (sceneSelectionTracker.settledSelection(scenePage, dragging, scrolling) != null && isActive) {
                            latestOnSceneIndexChanged(
                                DigitalRoleLoop.indexOf(scenePage, latestSceneCount)
                            )
                        }
                    }
            }

            // Unlike the role pager, an external scene change animates to currentLoopPage + delta.
            // The tracker is reset first, just as it is for roles.
            LaunchedEffect(sceneIndex, sceneCount) {
                val currentLoopPage = pagerState.settledPage
                val delta = DigitalRoleLoop.shortestDelta(
                    DigitalRoleLoop.indexOf(currentLoopPage, sceneCount),
                    sceneIndex,
                    sceneCount
                )
                if (delta != 0) {
                    sceneSelectionTracker.reset()
                    pagerState.animateScrollToPage(currentLoopPage + delta)
                }
            }

            HorizontalPager(
                state = pagerState,
                beyondViewportPageCount = if (isCurrentPage && sceneCount > 2) 1 else 0,
                modifier = Modifier.fillMaxSize().clipToBounds(),
                userScrollEnabled = isCurrentPage
            ) { scenePage ->
                val isCurrentScene = isCurrentPage && pagerState.currentPage == scenePage
                DigitalRoleSceneMedia(
                    role = role,
                    sceneIndex = DigitalRoleLoop.indexOf(scenePage, sceneCount),
                    isActive = isCurrentScene,
                    canPreload = canPreload,
                    onFirstFrameReady = onFirstFrameReady,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // 场景指示点浮在顶部。
            if (isCurrentPage) {
                // The dots follow currentPage, so the highlight moves as soon as a swipe passes
                // halfway rather than when the pager settles.
                SceneDotsIndicator(
                    count = sceneCount,
                    currentIndex = DigitalRoleLoop.indexOf(pagerState.currentPage, sceneCount),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 96.dp)
                )
            }
            // The opening line waits until the role page and the scene pager are both idle, and
            // until the parent's sceneIndex matches the shown scene. For example, after a swipe
            // from scene 1 to 2, the line waits until the reported index 2 has come back as
            // sceneIndex.
            SceneOpeningEffect(
                role = role,
                scenePage = pagerState.currentPage,
                currentIndex = DigitalRoleLoop.indexOf(pagerState.currentPage, sceneCount),
                isActive = isCurrentPage,
                canShowTransition = isSettledPage &&
                    !pagerState.isScrollInProgress &&
                    pagerState.currentPage == pagerState.settledPage &&
                    DigitalRoleLoop.indexOf(pagerState.currentPage, sceneCount) == sceneIndex,
                onShowSceneOpening = onShowSceneOpening
            )
        } else {
            // With a single scene there is no scene pager, so the fixed page and index 0 are used,
            // and only the role page has to be settled.
            SceneOpeningEffect(
                role = role,
                scenePage = 0,
                currentIndex = 0,
                isActive = isCurrentPage,
                canShowTransition = isSettledPage,
                onShowSceneOpening = onShowSceneOpening
            )
            DigitalRoleSceneMedia(
                role = role,
                sceneIndex = sceneIndex,
                isActive = isCurrentPage,
                canPreload = canPreload,
                onFirstFrameReady = onFirstFrameReady,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun DigitalRoleSceneMedia(
    role: DigitalRoleItem,
    sceneIndex: Int,
    isActive: Boolean,
    canPreload: Boolean,
    onFirstFrameReady: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The media is resolved per role and scene index. A new media value also recreates the two
    // flags below, since they are keyed on it.
    val media = remember(role, sceneIndex) {
        role.sceneMediaFor(sceneIndex)
    }
    var videoFinished by remember(media) { mutableStateOf(false) }
    var imageSettled by remember(media) { mutableStateOf(false) }

    // When the scene stops being active, both flags are cleared. Returning to it composes the
    // player again with the end image hidden.
    LaunchedEffect(isActive) {
        if (!isActive) {
            videoFinished = false
            imageSettled = false
        }
    }

    // Example: when a video ends at time t, the end image begins fading in. At t + 350 ms
    // imageSettled turns true and the player condition below fails, so the player is removed.
    // Setting videoFinished back to false restarts this effect, which cancels any pending delay
    // and clears imageSettled.
    LaunchedEffect(videoFinished) {
        if (videoFinished) {
            // 等尾图淡入结束后再标记就位，随后移除播放器。
            delay(SCENE_IMAGE_FADE_MS.toLong())
            imageSettled = true
        } else {
            imageSettled = false
        }
    }

    Box(modifier = modifier.clipToBounds().background(Color.Black)) {
        when (media) {
            is DigitalRoleMedia.Image -> DigitalRoleImagePage(
                imageUrl = media.url,
                onImageReady = onFirstFrameReady,
                modifier = Modifier.fillMaxSize(),
                visible = true
            )

            is DigitalRoleMedia.Video -> {
                val endImage = media.endImage
                if (endImage == null) {
                    // The active scene always loads its video; other scenes load only once
                    // firstFrameReady has been set somewhere in the role pager.
                    DigitalRoleVideoPlayer(
                        videoUrl = media.url,
                        isActive = isActive,
                        canPrepare = isActive || canPreload,
                        playbackKey = role.playbackKeyFor(sceneIndex),
                        onFirstFrameReady = onFirstFrameReady,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // The player stays composed until both flags are true, so it remains
                        // underneath the end image for the whole fade.
                        if (!videoFinished || !imageSettled) {
                            // 视频播完后标记结束，尾图就位前保留播放器。
                            DigitalRoleVideoPlayer(
                                media.url,
                                isActive,
                                isActive || canPreload,
                                false,
                                role.playbackKeyFor(sceneIndex),
                                { videoFinished = true },
                                onFirstFrameReady,
                                Modifier.fillMaxSize()
                            )
                        }
                        // The end image is composed from the start with alpha 0, so it can load
                        // while the video plays. It fades in only after videoFinished is true and
                        // the image has loaded.
                        DigitalRoleImagePage(
                            imageUrl = endImage,
                            visible = videoFinished,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }

            // A scene without media shows only the black background.
            null -> Unit
        }
    }
}

@Composable
private fun SceneOpeningEffect(
    role: DigitalRoleItem,
    scenePage: Int,
    currentIndex: Int,
    isActive: Boolean,
    canShowTransition: Boolean,
    onShowSceneOpening: suspend (DigitalRoleItem, String) -> Unit
) {
    // An index outside the configs yields null, which gives an empty copy and a null key.
    // showSceneOpening is then still called with an empty string.
    val sceneVideo = role.sceneVideoConfigs().getOrNull(currentIndex)
    val sceneTransitionCopy = sceneVideo?.openingLine?.trim().orEmpty()
    val sceneKey = sceneVideo?.videoUrl
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts from the lifecycle's current state and is kept up to date by the resume effect below.
    var isLifecycleResumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    LifecycleResumeEffect(Unit, lifecycleOwner = lifecycleOwner) {
        isLifecycleResumed = true
        onPauseOrDispose { isLifecycleResumed = false }
    }
    // Despite its name, this is a shown-once flag. It is recreated as false whenever the role,
    // scene page, video URL, copy or isActive changes, including a swipe to another loop page of
    // the same scene. The resume state is not one of its keys, so a pause and resume after the
    // line was shown does not show it again.
    var displayedSceneKey by remember(role.id, scenePage, sceneKey, sceneTransitionCopy, isActive) {
        mutableStateOf(false)
    }
    val isReadyToDisplay by rememberUpdatedState(canShowTransition)
    val showSceneOpening by rememberUpdatedState(onShowSceneOpening)

    // 场景落位且页面处于前台时，开场文案只展示一次。
    LaunchedEffect(role.id, scenePage, sceneKey, sceneTransitionCopy, isActive, isLifecycleResumed) {
        // This effect restarts when any key changes, including the resume state, and then checks
        // these conditions again.
        if (!isActive || !isLifecycleResumed || displayedSceneKey) return@LaunchedEffect
        // Suspends until canShowTransition becomes true. If the effect is cancelled while waiting
        // or while showSceneOpening suspends, the flag stays false and the line is tried again on
        // the next start.
        snapshotFlow { isReadyToDisplay }.first { it }
        showSceneOpening(role, sceneTransitionCopy)
        displayedSceneKey = true
    }
}

@Composable
private fun DigitalRoleImagePage(
    imageUrl: String,
    onImageReady: () -> Unit = {},
    modifier: Modifier = Modifier,
    visible: Boolean = true
) {
    val context = LocalContext.current
    // The request is remembered per context and URL and is built with the application context.
    val request = remember(context, imageUrl) {
        ImageRequest(context.applicationContext, imageUrl)
    }
    val sketchState = rememberAsyncImageState()
    // 只有图片真正加载成功后才标记已显示并通知就绪。
    var imageShown by remember(imageUrl) { mutableStateOf(false) }
    // Runs on every painter state change. A Success state marks the image as shown and calls
    // onImageReady, which for image scenes sets firstFrameReady.
    LaunchedEffect(sketchState.painterState) {
        if (sketchState.painterState is PainterState.Success) {
            imageShown = true
            onImageReady()
        }
    }
    // The alpha applies to the whole box, black background included. While it is 0, the box covers
    // nothing beneath it, such as a playing video.
    val imageAlpha by animateFloatAsState(
        targetValue = if (visible && imageShown) 1f else 0f,
        animationSpec = tween(durationMillis = SCENE_IMAGE_FADE_MS),
        label = "场景图片淡入"
    )

    Box(
        modifier = modifier
            .clipToBounds()
            .alpha(imageAlpha)
            .background(Color.Black)
    ) {
        // Uses the sketch returned by DigitalRoleSketchProvider and the remembered state whose
        // painterState the effect above watches.
        AsyncImage(
            request = request,
            sketch = DigitalRoleSketchProvider.get(context),
            state = sketchState,
            contentScale = ContentScale.Fit,
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun SceneDotsIndicator(
    count: Int,
    currentIndex: Int,
    modifier: Modifier = Modifier
) {
    // A rounded, translucent pill that holds one dot per scene.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x55000000))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot at currentIndex is animated to 14 dp wide, against 5 dp for the others, and gets
        // its own colour. An index outside 0 until count highlights no dot.
        repeat(count) { index ->
            val selected = index == currentIndex
            val width by animateDpAsState(
                targetValue = if (selected) 14.dp else 5.dp,
                label = "场景指示器宽度"
            )
            Box(
                modifier = Modifier
                    .size(width = width, height = 5.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) Color(0xFFFF8A3D)
                        else Color.White.copy(alpha = 0.5f)
                    )
            )
        }
    }
}

/**
 * 保留的空横向滑动层，不绘制内容也不处理手势。
 */
@Composable
fun DigitalRoleSceneSwipeLayer(
    sceneCount: Int,
    sceneIndex: Int,
    isEnabled: Boolean,
    onSceneIndexChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) = Unit
