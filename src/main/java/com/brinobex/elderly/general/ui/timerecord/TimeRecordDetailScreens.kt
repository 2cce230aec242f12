/*
 * Renders the full-screen detail pages for a time record. The video page shows overlay controls
 * that a tap toggles, and the image page shows a swipeable, zoomable pager. Either page shows a
 * toast and navigates back when the record is missing. Both pages open the same bottom share
 * sheet, whose options either start a WeChat share in the page's coroutine scope or save the
 * current media through a shared save-state helper. That helper keeps a saving flag that greys out
 * the save option. It asks for the legacy storage permission only on older Android versions and
 * holds the save until the permission result arrives.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.velravel.common.kt.logE
import com.blankj.utilcode.util.ToastUtils
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.github.panpf.zoomimage.SketchZoomAsyncImage
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV6MemoryItem
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.AppPermissionRequester
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.share.WeChatAlbumShareRequest
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.share.WeChatShareResult
import com.brinobex.elderly.general.share.WeChatShareScene
import com.brinobex.elderly.general.share.buildTimeRecordShareUrl
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.darkVisualPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Duration in milliseconds of every slide and fade used when the video page's top and bottom bars
 * appear or disappear.
 */
private const val TweenDurationMills = 350
/**
 * Tag passed to logE when a media save fails.
 */
private const val TimeRecordDetailLogTag = "时光记详情"
/**
 * Toast text shown by both routes when the record is missing, just before they navigate back.
 */
private const val TimeRecordDetailMissingText = "该记录已失效"

@Composable
fun TimeRecordVideoDetailRoute(
    item: ElderV6MemoryItem?,
    onBackClick: () -> Unit,
) {
    // System bars are applied before the null check, so they are styled even when the page
    // immediately leaves.
    ApplyPageSystemBars(darkVisualPageSystemBars())
    // A null item never reaches the player. LaunchedEffect(Unit) runs once when this branch enters
    // composition, shows the toast and calls onBackClick, and the early return draws nothing.
    if (item == null) {
        LaunchedEffect(Unit) {
            ToastUtils.showShort(TimeRecordDetailMissingText)
            onBackClick()
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mediaSaveState = rememberTimeRecordMediaSaveState()
    var shareSheetVisible by remember { mutableStateOf(false) }
    // A null videoUrl becomes an empty string. Saving it is then ignored silently, because the
    // save helper returns early on a blank URL.
    val videoUrl = item.videoUrl.orEmpty()
    // The control bar reaches the player only through this holder. Play/pause and seek go through
    // its nullable callbacks, so those taps do nothing while the callbacks are null.
    val controllerState = remember { TimeRecordVideoControllerState() }
    // Starts true, so the top and bottom bars are visible when the page opens. Both tap handlers
    // flip it.
    var controlsVisible by remember { mutableStateOf(true) }
    val interactionSource = remember { MutableInteractionSource() }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            TimeRecordDetailVideoPlayer(
                videoUrl = videoUrl,
                coverUrl = item.videoCoverUrl,
                controllerState = controllerState,
                onSurfaceClick = { controlsVisible = !controlsVisible },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A full-screen transparent layer drawn above the player that flips controlsVisible on any
        // tap. indication = null suppresses the ripple. The bars are drawn after it, so they sit
        // on top and keep their own clicks.
        Box(
            modifier = Modifier.fillMaxSize().clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { controlsVisible = !controlsVisible },
            ),
        )
        // The top bar slides in from -its own height, that is from above the screen edge, while
        // fading over 350 ms. The bottom control bar below uses +height, so it slides up from
        // below.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = slideInVertically(tween(TweenDurationMills)) { -it } +
                fadeIn(tween(TweenDurationMills)),
            exit = slideOutVertically(tween(TweenDurationMills)) { -it } +
                fadeOut(tween(TweenDurationMills)),
            modifier = Modifier.align(Alignment.TopCenter),
        ) {
            Column {
                // The spacer pushes the top bar below the status bar, because this page draws edge
                // to edge.
                Spacer(Modifier.windowInsetsPadding(WindowInsets.statusBars))
                TimeRecordDetailTopBar(
                    title = formatMemoryPublishTimeLabel(item.publishTime),
                    onBackClick = onBackClick,
                    onShareClick = { shareSheetVisible = true },
                )
            }
        }
        AnimatedVisibility(
            visible = controlsVisible,
            enter = slideInVertically(tween(TweenDurationMills)) { it } +
                fadeIn(tween(TweenDurationMills)),
            exit = slideOutVertically(tween(TweenDurationMills)) { it } +
                fadeOut(tween(TweenDurationMills)),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            TimeRecordVideoControlBar(
                isPlaying = controllerState.isPlaying,
                positionMs = controllerState.positionMs,
                durationMs = controllerState.durationMs,
                onTogglePlayPause = { controllerState.onTogglePlayPause?.invoke() },
                onSeekTo = { controllerState.onSeekTo?.invoke(it) },
                modifier = Modifier.fillMaxWidth().padding(
                    start = 30.dp,
                    end = 30.dp,
                    bottom = 60.dp,
                ),
            )
        }
        // Every sheet action first hides the sheet and then acts, so the share or save runs with
        // the sheet already closing.
        if (shareSheetVisible) {
            TimeRecordShareSheet(
                saveLabel = stringResource(R.string.share_save_video),
                saving = mediaSaveState.saving,
                onDismiss = { shareSheetVisible = false },
                onWeChatFriendClick = {
                    shareSheetVisible = false
                    shareTimeRecordToWeChat(context, scope, item, WeChatShareScene.Session)
                },
                onWeChatTimelineClick = {
                    shareSheetVisible = false
                    shareTimeRecordToWeChat(context, scope, item, WeChatShareScene.Timeline)
                },
                onSaveClick = {
                    shareSheetVisible = false
                    mediaSaveState.save(videoUrl, true)
                },
            )
        }
    }
}

@Composable
fun TimeRecordImageDetailRoute(
    item: ElderV6MemoryItem?,
    initialImageIndex: Int,
    onBackClick: () -> Unit,
) {
    ApplyPageSystemBars(darkVisualPageSystemBars())
    // Recomputed only when item changes. Entries are trimmed and blank ones dropped, so ["  a ",
    // "", " "] becomes ["a"].
    val images = remember(item) {
        item?.imageUrls.orEmpty().map(String::trim).filter(String::isNotEmpty)
    }
    // A record with no usable image is treated the same as a missing record. This also guarantees
    // images.lastIndex is at least 0 for the coerceIn below.
    if (item == null || images.isEmpty()) {
        LaunchedEffect(Unit) {
            ToastUtils.showShort(TimeRecordDetailMissingText)
            onBackClick()
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mediaSaveState = rememberTimeRecordMediaSaveState()
    var shareSheetVisible by remember { mutableStateOf(false) }
    // Clamps an out-of-range start index: with 3 images, 5 becomes 2 and -1 becomes 0.
    val initialPage = initialImageIndex.coerceIn(0, images.lastIndex)
    val pagerState = rememberPagerState(initialPage = initialPage) { images.size }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
        ) { page ->
            TimeRecordDetailImage(imageUrl = images[page])
        }
        Column(modifier = Modifier.fillMaxSize()) {
            Spacer(Modifier.windowInsetsPadding(WindowInsets.statusBars))
            TimeRecordDetailTopBar(
                title = "${pagerState.currentPage + 1}/${images.size}",
                onBackClick = onBackClick,
                onShareClick = { shareSheetVisible = true },
            )
        }
        if (shareSheetVisible) {
            TimeRecordShareSheet(
                saveLabel = stringResource(R.string.share_save_image),
                saving = mediaSaveState.saving,
                onDismiss = { shareSheetVisible = false },
                onWeChatFriendClick = {
                    shareSheetVisible = false
                    shareTimeRecordToWeChat(context, scope, item, WeChatShareScene.Session)
                },
                onWeChatTimelineClick = {
                    shareSheetVisible = false
                    shareTimeRecordToWeChat(context, scope, item, WeChatShareScene.Timeline)
                },
                onSaveClick = {
                    shareSheetVisible = false
                    mediaSaveState.save(images[pagerState.currentPage], false)
                },
            )
        }
    }
}

@Composable
private fun TimeRecordDetailImage(imageUrl: String) {
    val platformContext = LocalPlatformContext.current
    // The Sketch instance is fetched once per composition of this page item and reused on
    // recomposition.
    val sketch = remember { TimeRecordSketchProvider.get(platformContext) }
    // Zoomable async image that fills the page width. FilterQuality.High keeps scaled-down and
    // zoomed bitmaps smooth.
    SketchZoomAsyncImage(
        uri = imageUrl,
        sketch = sketch,
        contentDescription = null,
        contentScale = ContentScale.FillWidth,
        filterQuality = FilterQuality.High,
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun TimeRecordDetailTopBar(
    title: String,
    onBackClick: () -> Unit,
    onShareClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fixed 48 dp bar overlays three children in one Box: back at the start, the title
    // centred, and share at the end.
    Box(
        modifier = modifier.fillMaxWidth().height(48.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.ic_timerecord_detail_back),
            contentDescription = "返回",
            modifier = Modifier.align(Alignment.CenterStart).size(44.dp)
                .clickable(onClick = onBackClick),
        )
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.Center),
        )
        // clickable comes before padding, so the 16/10 dp padding around the icon and label is
        // part of the touch area.
        Row(
            modifier = Modifier.align(Alignment.CenterEnd)
                .clickable(onClick = onShareClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_timerecord_share),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringResource(R.string.share_action),
                color = TimeRecordAccent,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun rememberTimeRecordMediaSaveState(): TimeRecordMediaSaveState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Holds the save that is waiting on the permission dialog. The result callback reads it and
    // clears it before invoking, so a later result cannot run the same save twice.
    var pendingSave by remember { mutableStateOf<(() -> Unit)?>(null) }
    val saveRequest = PermissionUtils.rememberRequest(AppPermission.SaveMedia) { granted ->
        val onGranted = pendingSave
        pendingSave = null
        if (granted) {
            onGranted?.invoke()
        } else {
            // On denial the queued save is discarded and the user is told to enable storage
            // permission in settings.
            ToastUtils.showShort("请在系统设置中允许存储权限后重试")
        }
    }
    // The lambda is rebuilt only when context, scope or saveRequest change. saving and pendingSave
    // are state delegates, so the lambda reads their current values rather than values captured
    // when it was built.
    val save = remember(context, scope, saveRequest) {
        { mediaUrl: String, isVideo: Boolean ->
            fun doSave() {
                // Checked again here because doSave can run later from the permission callback,
                // when another save may already have started. A blank URL returns without any
                // toast.
                if (saving || mediaUrl.isBlank()) return
                saving = true
                // The save runs in the composable's scope, so leaving the page cancels it.
                scope.launch {
                    try {
                        if (isVideo) {
                            TimeRecordMediaSaver.saveVideoToGallery(
                                context = context,
                                videoUrl = mediaUrl,
                            )
                            ToastUtils.showShort(context.getString(R.string.time_record_video_saved))
                        } else {
                            TimeRecordMediaSaver.saveImageToGallery(
                                context = context,
                                imageUrl = mediaUrl,
                            )
                            ToastUtils.showShort(context.getString(R.string.time_record_image_saved))
                        }
                    } catch (cancellationException: CancellationException) {
                        // Rethrown so that cancellation, for example when leaving the page, ends
                        // the coroutine instead of being logged and shown as a save failure.
                        throw cancellationException
                    } catch (exception: Exception) {
                        logE("时光记媒体保存失败：$mediaUrl，${exception.message}", TimeRecordDetailLogTag)
                        ToastUtils.showShort(context.getString(R.string.time_record_save_failed))
                    } finally {
                        // Runs on success, failure and cancellation alike, so the save option is
                        // always re-enabled afterwards.
                        saving = false
                    }
                }
            }
            // Taps made while a save is running are ignored before any permission check.
            if (!saving) {
                // Up to Android 9 writing to shared storage needs the legacy write permission.
                val needsPermission = Build.VERSION.SDK_INT <= 28 &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != PackageManager.PERMISSION_GRANTED
                // On Android 10 and later, or when the permission is already held, the save starts
                // at once. Otherwise it is queued in pendingSave and runs only if the request
                // callback reports a grant.
                if (needsPermission) {
                    pendingSave = { doSave() }
                    saveRequest.request()
                } else {
                    doSave()
                }
            }
        }
    }
    // A new holder is built on each recomposition, carrying the current saving value.
    return TimeRecordMediaSaveState(
        saving = saving,
        save = save,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeRecordShareSheet(
    saveLabel: String,
    onDismiss: () -> Unit,
    onWeChatFriendClick: () -> Unit,
    onWeChatTimelineClick: () -> Unit,
    onSaveClick: () -> Unit,
    saving: Boolean = false,
) {
    // skipPartiallyExpanded opens the sheet fully in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With sheet gestures off, the sheet cannot be dragged away. It closes through
    // onDismissRequest (scrim tap or back) or the Cancel button, which both call onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = false,
        containerColor = Color.White,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        dragHandle = null,
        properties = ModalBottomSheetProperties(true, true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.share_to),
                color = Color(0xFF1E1E1E),
                fontSize = 17.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                TimeRecordShareOption(
                    label = stringResource(R.string.share_wechat_friend),
                    icon = R.drawable.album_share_wechat,
                    onClick = onWeChatFriendClick,
                )
                TimeRecordShareOption(
                    label = stringResource(R.string.share_wechat_timeline),
                    icon = R.drawable.album_share_timeline,
                    onClick = onWeChatTimelineClick,
                )
                // While a save runs, this option is dimmed, ignores clicks and shows the saving
                // label instead of saveLabel.
                TimeRecordShareOption(
                    label = saveLabel,
                    icon = R.drawable.ic_timerecord_save_media,
                    enabled = !saving,
                    onClick = onSaveClick,
                )
            }
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier.fillMaxWidth().background(
                    color = Color(0xFFF5F5F5),
                    shape = RoundedCornerShape(12.dp),
                ).clickable(role = Role.Button, onClick = onDismiss).heightIn(min = 52.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.share_cancel),
                    color = Color(0xFF1E1E1E),
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}

@Composable
private fun TimeRecordShareOption(
    label: String,
    icon: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(56.dp).alpha(if (enabled) 1f else 0.5f),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (enabled) label else stringResource(R.string.share_saving),
            color = Color(0xFF6E6C6A),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

private fun shareTimeRecordToWeChat(
    context: Context,
    scope: CoroutineScope,
    item: ElderV6MemoryItem,
    scene: WeChatShareScene,
) {
    // Runs in the page's scope, so building the thumbnail and sending are cancelled if the page
    // leaves composition first.
    scope.launch {
        // Builds the thumbnail from the record's share thumbnail URL and also passes a placeholder
        // drawable resource to the call.
        val thumbnailData = WeChatShareManager.buildThumbnailData(
            context = context,
            thumbnailUrl = item.shareThumbnailUrl(),
            fallbackRes = R.drawable.timerecord_placeholder_norecord,
        )
        val message = WeChatAlbumShareRequest(
            title = context.timeRecordShareTitle(item),
            description = context.timeRecordShareDescription(item),
            webpageUrl = buildTimeRecordShareUrl("https://share.example", item.id),
            thumbnailData = thumbnailData,
            scene = scene,
        ).let { request -> WeChatShareManager.shareAlbum(context = context, request = request) }
            .shareToastTextOrNull(context)
        if (message != null) {
            ToastUtils.showShort(message)
        }
    }
}

private fun Context.timeRecordShareTitle(item: ElderV6MemoryItem): String {
    // If no author name is available, the fallback string is used. It is used both in the fallback
    // title and in the description.
    val authorName = item.shareAuthorName() ?: getString(R.string.share_author_fallback)
    val memoryTitle = item.shareTitleSource()
    // A record with no title source gets a generic title that includes the author name.
    if (memoryTitle == null) {
        return getString(R.string.share_time_record_fallback_title, authorName)
    }
    // Titles longer than 30 characters keep their first 30 characters inside the truncated format.
    // A 45-character title passes 30 characters, while a title of exactly 30 characters is
    // returned unchanged.
    return if (memoryTitle.length > 30) {
        getString(R.string.share_title_truncated, memoryTitle.take(30))
    } else {
        memoryTitle
    }
}

private fun Context.timeRecordShareDescription(item: ElderV6MemoryItem): String {
    val authorName = item.shareAuthorName() ?: getString(R.string.share_author_fallback)
    // The description always comes from the same template, filled with the author name or its
    // fallback.
    return getString(R.string.share_time_record_description, authorName)
}

/**
 * This when is an expression with no else branch, so it must cover every WeChatShareResult. Any
 * new result value needs a branch here before the code compiles.
 */
private fun WeChatShareResult.shareToastTextOrNull(context: Context): String? = when (this) {
    WeChatShareResult.Sent -> null
    WeChatShareResult.MissingAppId ->
        context.getString(R.string.share_error_missing_app_id)

    WeChatShareResult.InvalidWebpageUrl ->
        context.getString(R.string.share_error_missing_url)

    WeChatShareResult.WeChatNotInstalled ->
        context.getString(R.string.share_error_wechat_not_installed)

    WeChatShareResult.SendFailed ->
        context.getString(R.string.share_error_send_failed)
}

@Preview
@Composable
private fun TimeRecordImageDetailPreview() {
    ElderlyGeneralTheme {
    }
}

@Preview
@Composable
private fun TimeRecordShareSheetPreview() {
    ElderlyGeneralTheme {
    }
}
