/*
 * Shows the detail page for one message. The route asks the view model to load the message by id
 * and collects its UI state along with the TTS speaking and paused flows. It then passes all of
 * that, plus callbacks, to a stateless screen. The screen shows a spinner, a retry panel or a
 * scrollable content card depending on the status, and remembers which image is open in a
 * full-screen viewer. The top-bar play button either pauses or resumes speech already running, or
 * starts speaking the text built by resolveDetailPlaybackText.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.github.panpf.sketch.request.ImageRequest
import com.brinobex.elderly.general.ui.common.LottiePlayIcon
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.widget.ImageViewer
import com.brinobex.elderly.general.voice.TTSManager

/**
 * Page-only palette. MessageDetailBackground also goes to the system bars through toArgb, so the
 * bars match the page background.
 */
private val MessageDetailBackground = Color(0xFFF6F7FB)
private val MessageDetailTitleText = Color(0xFF17324D)
private val MessageDetailTextPrimary = Color(0xFF323232)
private val MessageDetailTextSecondary = Color(0xFF8A8A8A)
private val MessageDetailPrimary = Color(0xFFFFA81D)
private val MessageDetailTagText = Color(0xFF20B99A)
private val MessageDetailTagBackground = Color(0x1A2DA87A)
private val MessageDetailDivider = Color(0xFFE8EDF2)

@Composable
fun MessageDetailRoute(
    messageId: String,
    onBackClick: () -> Unit,
    viewModel: MessageDetailViewModel = viewModel()
) {
    // The UI state is collected with lifecycle awareness, so it pauses while the page is stopped.
    // The TTS flows use plain collectAsState, so they are collected for as long as this route
    // stays in composition.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val isSpeaking by TTSManager.speakingState.collectAsState()
    val isPaused by TTSManager.pausedState.collectAsState()

    // Keyed on messageId, so load runs again only when the id changes, not on every recomposition.
    // The retry callback adds force = true, which this keyed launch never passes.
    LaunchedEffect(messageId) {
        viewModel.load(messageId = messageId)
    }

    // With a Unit key, init runs once each time the route enters composition, and it gets the
    // application context rather than the activity context.
    DisposableEffect(Unit) {
        TTSManager.init(context.applicationContext, 1, 1)
        onDispose { }
    }

    MessageDetailScreen(
        state = uiState,
        isSpeaking = isSpeaking,
        isPaused = isPaused,
        onBackClick = onBackClick,
        onRetry = { viewModel.load(messageId = messageId, force = true) },
        onPlayClick = {
            val item = uiState.item ?: return@MessageDetailScreen
            if (isSpeaking) {
                // While speech is active, the button toggles it: paused resumes, otherwise it
                // pauses. A false return shows a toast naming the action tried, using the same
                // captured isPaused value that chose the call.
                val changed = if (isPaused) TTSManager.resumePlayback() else TTSManager.pausePlayback()
                if (!changed) {
                    ToastUtils.showShort(if (isPaused) "继续播放失败" else "暂停播放失败")
                }
            } else {
                // With no speech active, a new utterance starts from the title and body. Blank
                // text shows a toast instead of calling speak, and a false result from speak shows
                // the unavailable toast.
                val text = item.resolveDetailPlaybackText()
                if (text.isBlank()) {
                    ToastUtils.showShort("暂无可播报内容")
                } else if (!TTSManager.speak(text, "x6_lingxiaoyue_pro", true, 1, 1)) {
                    ToastUtils.showShort("语音播放暂不可用，请稍后重试")
                }
            }
        }
    )
}

@Composable
private fun MessageDetailScreen(
    state: MessageDetailUiState,
    isSpeaking: Boolean,
    isPaused: Boolean,
    onBackClick: () -> Unit,
    onRetry: () -> Unit,
    onPlayClick: () -> Unit
) {
    // System back runs the same callback as the top-bar back button.
    BackHandler(onBack = onBackClick)
    ApplyPageSystemBars(lightBottomPageSystemBars(backgroundColor = MessageDetailBackground.toArgb()))
    // The outer Box fills the whole window, so insets are applied by hand. The top bar is pushed
    // down by the status bar height, and the body by that height plus the bar's 44 dp.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val safeBottom = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()
    // -1 means the viewer is closed. Any index valid for galleryImages opens the viewer at that
    // image. onImageClick sets it and onDismiss resets it.
    var viewerStartIndex by remember { mutableStateOf(-1) }
    val item = state.item
    // While no item is loaded this list is empty, so the viewer condition below stays false during
    // loading or failure.
    val galleryImages = item?.images.orEmpty()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MessageDetailBackground)
    ) {
        MessageDetailTopBar(
            modifier = Modifier
                .padding(top = statusBarTop)
                .fillMaxWidth(),
            isSpeaking = isSpeaking,
            isPaused = isPaused,
            onBackClick = onBackClick,
            onPlayClick = onPlayClick
        )

        // This 44.dp must stay equal to the height set in MessageDetailTopBar, or the body will
        // overlap the bar or leave a gap under it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .fillMaxWidth()
                .padding(top = statusBarTop + 44.dp)
        ) {
            when (state.status) {
                MessageDetailStatus.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = MessageDetailPrimary
                    )
                }

                MessageDetailStatus.LoadFailed -> {
                    MessageDetailLoadFailed(
                        modifier = Modifier.align(Alignment.Center),
                        onRetry = onRetry
                    )
                }

                // A Content status with a null item renders nothing in this area.
                MessageDetailStatus.Content -> {
                    val currentItem = state.item
                    if (currentItem != null) {
                        // A single-item LazyColumn gives the whole card vertical scrolling. The
                        // bottom padding adds the safe-drawing inset so the last line clears the
                        // navigation area.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                start = 16.dp,
                                end = 16.dp,
                                top = 18.dp,
                                bottom = 24.dp + safeBottom
                            )
                        ) {
                            item {
                                // The value from resolveSourceCommunity feeds both the meta line
                                // and the badge over the first image.
                                val sourceCommunity = currentItem.resolveSourceCommunity()
                                MessageDetailContent(
                                    item = currentItem,
                                    sourceCommunity = sourceCommunity,
                                    onImageClick = { index ->
                                        viewerStartIndex = index
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The viewer is drawn last in the Box, so it covers both the top bar and the content. With
        // three images, indices 0..2 open it and -1 keeps it hidden.
        if (viewerStartIndex in galleryImages.indices) {
            ImageViewer(
                images = galleryImages,
                initialIndex = viewerStartIndex,
                onDismiss = { viewerStartIndex = -1 },
                contentDescription = "消息图片"
            )
        }
    }
}

@Composable
private fun MessageDetailTopBar(
    isSpeaking: Boolean,
    isPaused: Boolean,
    onBackClick: () -> Unit,
    onPlayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // contentAlignment centres the title, while the two buttons align to the start and end with 15
    // dp insets.
    Box(
        modifier = modifier.height(44.dp),
        contentAlignment = Alignment.Center
    ) {
        MessageDetailRoundIconButton(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 15.dp),
            contentDescription = "返回",
            onClick = onBackClick
        ) {
            messageDetailBackIcon()
        }

        Text(
            text = "消息详情",
            color = MessageDetailTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 21.sp
        )

        MessageDetailRoundIconButton(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp),
            contentDescription = "播放",
            onClick = onPlayClick
        ) {
            // The boolean passed to the icon is true only while speech is running and not paused.
            LottiePlayIcon(
                "play_button_detail.lottie",
                isSpeaking && !isPaused,
                null,
                Modifier.size(40.dp)
            )
        }
    }
}

@Composable
private fun MessageDetailRoundIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // A remembered interaction source with indication = null gives a click without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.White)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
private fun MessageDetailLoadFailed(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Column has no size of its own beyond its children; the caller's align modifier centres
    // it.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "消息详情加载失败",
            color = MessageDetailTextPrimary,
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onRetry) {
            Text(text = "重试")
        }
    }
}

@Composable
private fun MessageDetailContent(
    item: MessageListItem,
    sourceCommunity: String,
    onImageClick: (Int) -> Unit
) {
    // One white rounded card holds the tag, title, meta line, divider, hero image, body and any
    // extra images, in that order.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(16.dp)
    ) {
        MessageDetailTag(label = item.apiType.label)

        Spacer(modifier = Modifier.height(20.dp))

        // The title is capped at two lines and ends with an ellipsis when longer.
        Text(
            text = item.title,
            color = MessageDetailTitleText,
            fontSize = 22.sp,
            lineHeight = 32.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // The meta line is dropped together with its spacer when both source and time are blank.
        val meta = messageDetailMetaText(sourceCommunity, item.timeText)
        if (meta.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = meta,
                color = MessageDetailTextSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MessageDetailDivider)
        )

        // Only the first image sits above the body, with the source badge on top of it. The
        // remaining images follow the body. A tap here opens the viewer at index 0.
        val firstImage = item.images.firstOrNull()
        if (firstImage != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Box(modifier = Modifier) {
                MessageDetailRemoteImage(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(307f / 150f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            onClickLabel = "查看大图",
                            onClick = { onImageClick(0) }
                        ),
                    imageUrl = firstImage
                )
                // The badge needs a non-blank source after trimming and shows the trimmed text.
                if (sourceCommunity.trim().isNotBlank()) {
                    Text(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 10.dp, bottom = 10.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.42f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        text = sourceCommunity.trim(),
                        color = Color.White,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The body shows content when it is non-null and non-blank, otherwise summary.
        // resolveDetailPlaybackText uses the same rule, so the spoken body matches the shown one.
        Text(
            text = item.content.takeIf { it.isNullOrBlank().not() } ?: item.summary,
            color = MessageDetailTextPrimary,
            fontSize = 15.sp,
            lineHeight = 26.sp
        )

        // drop(1) restarts indices at 0, so index + 1 maps back to the position in item.images and
        // galleryImages. For example, the third image has index 1 here and opens the viewer at 2.
        item.images.drop(1).forEachIndexed { index, imageUrl ->
            Spacer(modifier = Modifier.height(12.dp))
            MessageDetailRemoteImage(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(307f / 150f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClickLabel = "查看大图",
                        onClick = { onImageClick(index + 1) }
                    ),
                imageUrl = imageUrl
            )
        }
    }
}

@Composable
private fun MessageDetailTag(label: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MessageDetailTagBackground)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = MessageDetailTagText,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Both parts are trimmed and joined with a middle dot only when both are present. ("  A ",
 * "12:30") gives "A · 12:30", ("", " 12:30 ") gives "12:30", and two blanks give "", which the
 * caller hides.
 */
fun messageDetailMetaText(
    source: String,
    timeText: String
): String {
    val trimmedSource = source.trim()
    val time = timeText.trim()
    return when {
        trimmedSource.isNotBlank() && time.isNotBlank() -> "$trimmedSource · $time"
        trimmedSource.isNotBlank() -> trimmedSource
        else -> time
    }
}

/**
 * Builds the spoken text from the trimmed title and trimmed body, choosing the body by the same
 * rule as the screen. A blank title yields the body alone, which may be empty so the caller shows
 * a toast. A blank body, or one equal to the title, yields the title only, so "Notice"/"Notice" is
 * read once. Otherwise the title and body are joined by a newline.
 */
fun MessageListItem.resolveDetailPlaybackText(): String {
    val title = this.title.trim()
    val detail = (content.takeIf { it.isNullOrBlank().not() } ?: summary).trim()
    return if (title.isBlank()) {
        detail
    } else if (detail.isBlank() || detail == title) {
        title
    } else {
        "$title\n$detail"
    }
}

@Composable
private fun MessageDetailRemoteImage(
    imageUrl: String,
    modifier: Modifier = Modifier
) {
    // The Sketch instance is remembered per context, and the request per context and URL, so
    // recomposition reuses them and a new URL builds a new request.
    val context = LocalPlatformContext.current
    val sketch = remember(context) { Sketch(context) }
    val request = remember(context, imageUrl) {
        ImageRequest(context, imageUrl)
    }
    // Crop fills the fixed 307:150 box that callers set, cutting off whatever part of the image
    // does not fit that ratio.
    AsyncImage(
        modifier = modifier,
        request = request,
        sketch = sketch,
        contentDescription = "消息图片",
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.High
    )
}
