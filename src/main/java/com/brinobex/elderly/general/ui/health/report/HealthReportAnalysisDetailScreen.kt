/*
 * Shows one health report analysis: it loads the report by numeric id through ApiService, tracks
 * loading, content or failure, and passes the result to HealthReportDetailScaffold. It also reads
 * the report aloud with TTSManager. TTSManager's speaking and paused flows set the voice bar
 * state, and each voice click picks start, pause or resume through
 * resolveHealthReportPlaybackAction. activePlaybackText links these paths by recording which text
 * this screen started, so other speech is not treated as this report's playback.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.HealthReportAnalysisData
import com.brinobex.elderly.general.voice.TTSManager
import java.util.concurrent.CancellationException
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.multimodal.VoicePlaybackState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.brinobex.elderly.general.ui.widget.debounceClick
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.resize.Precision
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import com.github.panpf.sketch.Sketch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

private const val HealthReportDetailDesignWidth = 375f
private val HealthReportDetailBackground = Color(0xFFEAF4FF)
private val HealthReportDetailTopBarBackground = Color(0xFFE1EFFF)
private val HealthReportDetailCardBackground = Color.White
private val HealthReportDetailPrimaryText = Color(0xFF1E1E1E)
internal val HealthReportDetailBodyText = Color(0xFF323232)
private val HealthReportDetailBlue = Color(0xFF0073FF)
private val HealthReportDetailOrange = Color(0xFFDB8400)
private val HealthReportReminderOrange = Color(0xFFF67B1D)
private val HealthReportDetailGreen = Color(0xFF00BC6B)
private val HealthReportDetailPurple = Color(0xFF875DFA)
/**
 * Holds three advice styles, each pairing an icon with an accent color and a background color.
 */
private val HealthReportAdviceStyles = listOf(
    HealthReportAdviceStyle(
        iconRes = R.drawable.health_report_detail_nutrition,
        titleColor = HealthReportDetailGreen,
        backgroundColor = Color(0xFFEFFAF6)
    ),
    HealthReportAdviceStyle(
        iconRes = R.drawable.health_report_detail_sport,
        titleColor = HealthReportDetailPurple,
        backgroundColor = Color(0xFFF3F1FE)
    ),
    HealthReportAdviceStyle(
        iconRes = R.drawable.health_report_detail_monitor,
        titleColor = HealthReportDetailBlue,
        backgroundColor = Color(0xFFE1EFFF)
    )
)

@Composable
fun HealthReportAnalysisDetailScreen(
    reportId: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val isSpeaking by TTSManager.speakingState.collectAsState()
    val isPaused by TTSManager.pausedState.collectAsState()
    // Keying these remembers on reportId resets status, detail, reload count and active text
    // whenever a different report is shown.
    var status by remember(reportId) { mutableStateOf(HealthReportDetailStatus.Loading) }
    var detail by remember(reportId) { mutableStateOf<HealthReportAnalysisData?>(null) }
    var reloadTrigger by remember(reportId) { mutableIntStateOf(0) }
    var activePlaybackText by remember(reportId) { mutableStateOf<String?>(null) }
    val resolvedDetail = detail
    // Recomputed only when the loaded detail changes; with no detail the text is empty, which the
    // click later reports as NoContent.
    val playbackText = remember(resolvedDetail) {
        resolvedDetail?.let(HealthReportAnalysisData::resolveHealthReportPlaybackText).orEmpty()
    }
    // True only when this screen started the current text and that text is not blank. If a reload
    // produces different text, the bar shows as inactive even if speech is still running.
    val isPlaybackActive = activePlaybackText == playbackText && playbackText.isNotBlank()

    // Runs again when reportId changes or when the reload count is incremented, and restarts from
    // Loading each time.
    LaunchedEffect(reportId, reloadTrigger) {
        TTSManager.init(context.applicationContext)
        status = HealthReportDetailStatus.Loading
        // A non-numeric id such as "abc" fails at once without making a request.
        val id = reportId.toLongOrNull()
        if (id == null) {
            detail = null
            status = HealthReportDetailStatus.LoadFailed
            return@LaunchedEffect
        }
        try {
            detail = ApiService.getHealthReportAnalysisDetail(id)
            status = HealthReportDetailStatus.Content
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            detail = null
            status = HealthReportDetailStatus.LoadFailed
        }
    }

    // Speech this page started stops when the page leaves composition.
    DisposableEffect(Unit) {
        HealthReportAnalysisDetailTtsStop()
    }
    // When speech ends for any reason, the record is cleared so the next click starts playback
    // again instead of resuming.
    LaunchedEffect(isSpeaking) {
        if (!isSpeaking) activePlaybackText = null
    }

    HealthReportDetailScaffold(
        status = status,
        detail = detail,
        playbackState = resolveHealthReportVoiceBarState(
            ownsCurrentPlayback = isPlaybackActive,
            isSpeaking = isSpeaking,
            isPaused = isPaused
        ),
        onBackClick = onBackClick,
        onRetryClick = { reloadTrigger++ },
        onSpeakClick = {
            when (
                resolveHealthReportPlaybackAction(
                    playbackText = playbackText,
                    ownsCurrentPlayback = isPlaybackActive,
                    isSpeaking = TTSManager.speakingState.value,
                    isPaused = TTSManager.pausedState.value
                )
            ) {
                HealthReportPlaybackAction.NoContent -> ToastUtils.showShort("暂无可播报内容")
                // The text is marked active only if speak reports success. Interrupting drops any
                // speech already playing.
                HealthReportPlaybackAction.Start -> if (TTSManager.speak(playbackText, interruptIfSpeaking = true)) {
                    activePlaybackText = playbackText
                } else {
                    ToastUtils.showShort("语音播放暂不可用，请稍后重试")
                }
                HealthReportPlaybackAction.Pause -> if (!TTSManager.pausePlayback()) {
                    ToastUtils.showShort("暂停播放失败")
                }
                HealthReportPlaybackAction.Resume -> if (!TTSManager.resumePlayback()) {
                    ToastUtils.showShort("继续播放失败")
                }
            }
        }
    )
}

/*
 * Draws a full-screen health report detail page: a top bar with a back button and title, above a
 * body that shows a spinner, a retry view or the report content according to a status value. The
 * scaffold holds no state of its own; the caller supplies the status, the nullable detail, the
 * playback state and all three callbacks. The back callback goes to the top bar, retry goes to the
 * failure view, and speak goes with the detail into the content view. The system bars are given
 * the page background color.
 */

@Composable
private fun HealthReportDetailScaffold(
    status: HealthReportDetailStatus,
    detail: HealthReportAnalysisData?,
    playbackState: VoicePlaybackState,
    onBackClick: () -> Unit,
    onRetryClick: () -> Unit,
    onSpeakClick: () -> Unit,
) {
    // The page background is passed as an ARGB int, so the bottom system bar blends with the page.
    ApplyPageSystemBars(
        lightBottomPageSystemBars(HealthReportDetailBackground.toArgb()),
    )
    // Only the horizontal and bottom safe-drawing insets are applied here. The top inset is left
    // out so the top bar box can paint its background behind the status bar and then pad itself
    // with statusBarsPadding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HealthReportDetailBackground)
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(HealthReportDetailTopBarBackground)
                .statusBarsPadding(),
        ) {
            HealthReportDetailTopBar(onBackClick = onBackClick)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(HealthReportDetailBackground),
        ) {
            // Only the Content branch uses detail and playbackState, so detail may still be null
            // while loading or after a failure.
            when (status) {
                HealthReportDetailStatus.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = HealthReportDetailBlue,
                )

                HealthReportDetailStatus.LoadFailed -> HealthReportDetailLoadFailed(
                    onRetryClick,
                    Modifier.align(Alignment.Center),
                )

                HealthReportDetailStatus.Content -> HealthReportDetailContent(
                    detail,
                    playbackState,
                    onSpeakClick,
                    Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun HealthReportDetailTopBar(onBackClick: () -> Unit) {
    // Centered content alignment keeps the title in the middle of the full 54dp bar. The back
    // button is pinned to the start edge, so the title does not shift with the button's width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(HealthReportDetailTopBarBackground),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp),
        ) {
            // The shared back arrow, labelled for screen readers.
            ComposableSingletons_HealthReportAnalysisDetailScreenKt.backArrowIcon()
        }
        Text(
            text = "健康档案",
            color = HealthReportDetailBodyText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 21.sp,
        )
    }
}

/*
 * Renders the screen that shows one analysed health report, plus a fallback view with a tappable
 * retry text for when loading the report fails. The content view derives a single scale factor
 * from the available width and passes it to every section, so the image card, voice bar,
 * conclusion, advice and reminder all size together. Tapping a report image records its index in
 * local state, and that state opens a full-screen preview dialog until it is dismissed.
 */

/**
 * Failure fallback: a message with a debounced retry text beneath it, so repeated taps within the
 * debounce window trigger only one retry.
 */
@Composable
private fun HealthReportDetailLoadFailed(
    onRetryClick: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "报告详情加载失败",
            color = HealthReportDetailPrimaryText,
            fontSize = 15.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "重新加载",
            modifier = Modifier.debounceClick(onClick = onRetryClick),
            color = HealthReportDetailBlue,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The detail may be null; the image list is then empty, and the conclusion and advice sections
 * receive the null as given.
 */
@Composable
private fun HealthReportDetailContent(
    detail: HealthReportAnalysisData?,
    playbackState: VoicePlaybackState,
    onSpeakClick: () -> Unit,
    modifier: Modifier
) {
    // Null means no preview is open; a non-null value is the index of the tapped image in images.
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // Keyed on detail, so the image list is only recomputed when a different report object
    // arrives.
    val images = remember(detail) {
        detail?.let(HealthReportAnalysisData::resolveHealthReportImages).orEmpty()
    }

    BoxWithConstraints(
        modifier = modifier
    ) {
        // Layout scales with the available width relative to a 375dp design, clamped to a narrow range.
        val scale = (maxWidth.value / 375f).coerceIn(0.86f, 1.08f)
        // Example: at a 320dp width, 320/375 ≈ 0.853 is clamped to 0.86, giving a 322.5dp content
        // width and about 13.8dp of padding.
        val contentWidth = (375f * scale).dp
        val horizontalPadding = (16f * scale).dp
        val sectionSpacing = (16f * scale).dp
        // widthIn caps the column on wide screens, and TopCenter keeps the capped column
        // horizontally centred.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = contentWidth)
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(
                    start = horizontalPadding,
                    top = horizontalPadding,
                    end = horizontalPadding,
                    bottom = (32f * scale).dp
                ),
            verticalArrangement = Arrangement.spacedBy(sectionSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            HealthReportOriginalImageSection(
                images = images,
                scale = scale,
                onImageClick = { previewIndex = it }
            )
            HealthReportVoiceBar(
                scale = scale,
                playbackState = playbackState,
                onClick = onSpeakClick
            )
            HealthReportConclusionSection(data = detail, scale = scale)
            HealthReportAdviceSection(data = detail, scale = scale)
            HealthReportReminderSection(scale = scale)
        }
    }

    // The dialog is drawn only while an index is set and there are images to show, and dismissing
    // it clears the index.
    previewIndex?.let { index ->
        if (images.isNotEmpty()) {
            HealthReportImagePreviewDialog(
                images = images,
                initialPage = index,
                onDismiss = { previewIndex = null }
            )
        }
    }
}

@Composable
private fun HealthReportOriginalImageSection(
    images: List<String>,
    scale: Float,
    onImageClick: (Int) -> Unit
) {
    // The card height scales with the same factor, for example 268 × 0.86 ≈ 230dp at the smallest
    // scale.
    HealthReportDetailCard(
        modifier = Modifier.height((268f * scale).dp),
        scale = scale
    ) {
        HealthReportOriginalImageSectionContent(
            images = images,
            scale = scale,
            onImageClick = onImageClick
        )
    }
}

/*
 * Builds the original-report image section: a section header, a scaled gap, then a rounded,
 * swipeable pager of image strings with a page indicator. Every size is a base dp value multiplied
 * by the caller's scale, so the whole section grows or shrinks together. A tap on a page passes
 * that page's index out through onImageClick. An empty list shows a tinted placeholder instead of
 * a pager.
 */
/**
 * Base height in dp, before scaling; at scale 1.5 the pager is 180 × 1.5 = 270 dp tall.
 */
private const val HealthReportAnalysisImageHeight = 180

@Composable
private fun HealthReportImagePager(
    images: List<String>,
    scale: Float,
    onImageClick: (Int) -> Unit,
    modifier: Modifier,
) {
    // The early return means a pager is never created with zero pages. The placeholder keeps the
    // same rounded clip and gets a tinted background.
    if (images.isEmpty()) {
        HealthReportImagePlaceholder(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp * scale))
                .background(Color(0xFFE5EDD8)),
        )
        return
    }

    Box(
        modifier = modifier.clip(RoundedCornerShape(8.dp * scale)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The page count is read through a lambda from images.size, so the pager follows the
        // current list length.
        val pagerState = rememberPagerState(pageCount = { images.size })
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            HealthReportRemoteImage(
                images[page],
                "\u539f\u59cb\u62a5\u544a\u5355\u56fe\u7247",
                ContentScale.Crop,
                false,
                Modifier
                    .fillMaxSize()
                    .debounceClick { onImageClick(page) },
            )
        }
        // Page indicator: the current page is drawn as a wider blue pill.
        if (images.size > 1) {
            // The indicator sits at the bottom centre of the Box and is raised 8 dp × scale above
            // its bottom edge.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(images.size) { index ->
                    val selected = index == pagerState.currentPage
                    // The selected pill is 14 dp wide and the others are 5 dp. With three images
                    // on page 1 at scale 1, the widths are 5, 14 and 5, plus two 5 dp gaps, for 34
                    // dp in total.
                    Box(
                        modifier = Modifier
                            .size(
                                width = if (selected) 14.dp * scale else 5.dp * scale,
                                height = 5.dp * scale,
                            )
                            .clip(CircleShape)
                            .background(
                                if (selected) {
                                    HealthReportDetailBlue
                                } else {
                                    // Unselected dots are 72 % opaque white.
                                    Color.White.copy(alpha = 0.72f)
                                },
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun HealthReportOriginalImageSectionContent(
    scale: Float,
    images: List<String>,
    onImageClick: (Int) -> Unit,
) {
    HealthReportSectionHeader(
        R.drawable.health_report_detail_original,
        "\u539f\u59cb\u62a5\u544a\u5355\u56fe\u7247",
        scale,
    )
    Spacer(modifier = Modifier.height(14.dp * scale))
    // Gets the full width and the scaled fixed height, so an empty list and a pager take the same
    // space.
    HealthReportImagePager(
        images = images,
        scale = scale,
        onImageClick = onImageClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(HealthReportAnalysisImageHeight.dp * scale),
    )
}

/*
 * Builds the report detail pieces from small private composables. The remote image derives a
 * decode spec from the fullscreen flag and turns it into a remembered Sketch request. The
 * placeholder draws static grey bars that stand in for text lines. The voice bar scales every
 * dimension by one factor and picks its label from the current playback state, passing taps on
 * through a debounced handler.
 */
// Composables that draw a remote report image, a loading placeholder and a voice playback bar.


/**
 * Loads imageUrl through the Sketch instance from rememberHealthReportSketch, using the decode
 * spec's size multiplier and, when the spec asks for it, aspect-ratio precision.
 */
@Composable
private fun HealthReportRemoteImage(
    imageUrl: String,
    contentDescription: String,
    contentScale: ContentScale,
    fullscreen: Boolean,
    modifier: Modifier,
) {
    val context = LocalPlatformContext.current
    val sketch = rememberHealthReportSketch()
    // Keyed on fullscreen alone, so the spec is resolved again only when the image enters or
    // leaves fullscreen.
    val decodeSpec = remember(fullscreen) { resolveHealthReportImageDecodeSpec(fullscreen) }
    // The same request instance is reused across recompositions until the context, the URL or the
    // decode spec changes.
    val imageRequest = remember(context, imageUrl, decodeSpec) {
        ImageRequest(context, imageUrl) {
            sizeMultiplier(decodeSpec.sizeMultiplier)
            // Precision is only set here when cropping to the viewport; otherwise Sketch's default
            // applies.
            if (decodeSpec.cropToViewport) {
                precision(Precision.SAME_ASPECT_RATIO)
            }
        }
    }
    AsyncImage(
        request = imageRequest,
        sketch = sketch,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        filterQuality = FilterQuality.High,
    )
}

/**
 * Draws no image and has no loading logic of its own; it only draws a fixed set of bars inside the
 * given modifier.
 */
@Composable
private fun HealthReportImagePlaceholder(
    modifier: Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 34.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Draws six bars, and the last (index 5) is narrower at 58% width against 72%, like the
        // short final line of a paragraph.
        repeat(6) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (index == 5) 0.58f else 0.72f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF8F9A83).copy(alpha = 0.42f)),
            )
        }
    }
}

/**
 * Every size is multiplied by scale, so at a scale of 1.5 the bar is 72dp tall and the label is
 * 25.5sp.
 */
@Composable
private fun HealthReportVoiceBar(
    scale: Float,
    playbackState: VoicePlaybackState,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp * scale)
            .clip(RoundedCornerShape(8.dp * scale))
            .background(Color.White.copy(alpha = 0.44f))
            .debounceClick(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when has no else branch, so adding a VoicePlaybackState value makes this fail to
        // compile until a label is given for it.
        val text = when (playbackState) {
            VoicePlaybackState.PLAYING -> "再次点击：暂停播报"
            VoicePlaybackState.PAUSED -> "再次点击：继续播报"
            VoicePlaybackState.IDLE -> "点我听：报告内容"
        }
        Text(
            text = text,
            color = HealthReportDetailBlue,
            fontSize = (17f * scale).sp,
            lineHeight = (21f * scale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // The gap scales with the text so the icon keeps its spacing at any scale.
        Spacer(Modifier.width(8.dp * scale))
        Image(
            painter = painterResource(R.drawable.health_report_detail_voice),
            contentDescription = "语音播报",
            modifier = Modifier.size(20.dp * scale),
            contentScale = ContentScale.Fit,
        )
    }
}

/*
 * Draws the conclusion card of a health report analysis screen. It pulls the risk factors,
 * abnormal indicators and analysis text out of nullable analysis data, and each one defaults to
 * empty, so a null report still renders with placeholders. The upper block shows the analysis
 * text, then numbered risk items. A dashed divider separates it from a lighter lower block that
 * lists abnormal indicators. Every size is multiplied by scale.
 */

@Composable
private fun HealthReportConclusionSection(data: HealthReportAnalysisData?, scale: Float) {
    // When data is null, orEmpty turns each value into an empty list or string, so the branches
    // below show placeholders instead of failing.
    val riskFactors = data?.let { it.resolveHealthReportRiskFactors() }.orEmpty()
    val abnormalIndicators = data?.let { it.resolveHealthReportAbnormalIndicators() }.orEmpty()
    val analysisContent = data?.let { it.resolveHealthReportContent() }.orEmpty()

    HealthReportDetailCard(scale = scale) {
        HealthReportSectionHeader(
            iconRes = R.drawable.health_report_detail_conclusion,
            title = "健康报告结论",
            scale = scale,
        )
        Spacer(modifier = Modifier.height(16.dp * scale))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp * scale))
                .background(Color(0xFFFFF6E1)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp * scale),
            ) {
                HealthReportSubTitle("核心风险因素分析", scale)
                Spacer(modifier = Modifier.height(16.dp * scale))
                if (analysisContent.isNotBlank()) {
                    Text(
                        text = analysisContent,
                        color = HealthReportDetailBodyText,
                        fontSize = (16f * scale).sp,
                        lineHeight = (23f * scale).sp,
                    )
                    // This gap appears only between the analysis text and the first risk item;
                    // with no risk items, nothing follows the text.
                    if (riskFactors.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(14.dp * scale))
                    }
                }
                riskFactors.forEachIndexed { index, factor ->
                    // Unnamed factors fall back to a numbered placeholder title.
                    val title = factor.name.orEmpty().trim().ifBlank { "风险因素${index + 1}" }
                    // A description that is blank after trimming becomes null, so
                    // HealthReportRiskItem gets null rather than an empty string.
                    val detail = factor.description?.trim()?.takeIf(String::isNotBlank)
                    // Every item except the last gets a divider; with three factors, indexes 0 and
                    // 1 show one and index 2 does not.
                    HealthReportRiskItem(
                        index = index + 1,
                        title = title,
                        description = detail,
                        scale = scale,
                        showBottomGap = index != riskFactors.lastIndex,
                    )
                }
                // The placeholder shows only when both the text and the list are empty; either one
                // alone hides it.
                if (analysisContent.isBlank() && riskFactors.isEmpty()) {
                    HealthReportBulletText("暂无风险因素", scale)
                }
            }
            HealthReportDashedDivider(scale)
            // This block's background is painted inside the parent's clip, so its bottom corners
            // follow the rounded shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFFBF2))
                    .padding(16.dp * scale),
            ) {
                HealthReportSubTitle("其他异常指标总结", scale)
                Spacer(modifier = Modifier.height(16.dp * scale))
                if (abnormalIndicators.isEmpty()) {
                    HealthReportBulletText("暂无异常指标", scale)
                } else {
                    abnormalIndicators.forEachIndexed { index, item ->
                        HealthReportBulletText(item.displayText(), scale)
                        // Gaps go only between indicators, never after the last one.
                        if (index != abnormalIndicators.lastIndex) {
                            Spacer(modifier = Modifier.height(12.dp * scale))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws the title elements of a health report detail screen. Every size is multiplied by one
 * shared scale factor, so a caller can enlarge the whole layout with one number. The section
 * header puts an icon beside a one-line title, and the subtitle is a separate orange line. For
 * example, a scale of 1.2 turns the default 19sp title into 22.8sp and the 22dp icon into 26.4dp.
 */

// Header row of a report section: an icon followed by a single-line title, both scaled by [scale].
@Composable
private fun HealthReportSectionHeader(
    iconRes: Int,
    title: String,
    scale: Float,
    titleColor: Color = HealthReportDetailPrimaryText,
    titleSize: Float = 19f,
    iconSize: Dp = 22.dp
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description makes accessibility services skip the icon, so the title text
        // carries the meaning.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize * scale),
            contentScale = ContentScale.Fit
        )

        // The gap scales as well, so a scale of 1.5 gives 9dp.
        Spacer(Modifier.width(6.dp * scale))

        // Long titles are cut off with an ellipsis instead of wrapping, which keeps the header one
        // line tall.
        Text(
            text = title,
            color = titleColor,
            fontSize = (titleSize * scale).sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (24f * scale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun HealthReportSubTitle(text: String, scale: Float) {
    // There is no line limit here, unlike the header title, so long subtitles wrap onto several
    // lines.
    Text(
        text = text,
        color = HealthReportDetailOrange,
        fontSize = (17f * scale).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (21f * scale).sp
    )
}

/*
 * Renders parts of a health report analysis detail: a numbered risk item with an orange title and
 * optional description, and a bulleted body line. Both take a scale factor that multiplies every
 * dp and sp size, so one value enlarges the whole layout evenly. Body text uses a shared dark
 * color that is visible across the module.
 */

/**
 * Draws one risk entry as a circular badge holding the index, followed by the title. With a scale
 * of 1.5, the badge is 36 dp and the text is 25.5 sp.
 */
@Composable
private fun HealthReportRiskItem(
    index: Int,
    title: String,
    description: String?,
    scale: Float,
    showBottomGap: Boolean = true
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size((24f * scale).dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF69A13)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    index.toString(),
                    color = Color.White,
                    fontSize = (17f * scale).sp,
                    lineHeight = (20f * scale).sp
                )
            }
            Spacer(Modifier.width((8f * scale).dp))
            Text(
                title,
                color = HealthReportDetailOrange,
                fontSize = (17f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (20f * scale).sp
            )
        }
        // A description that is null, empty or only whitespace is skipped along with its 8-unit
        // spacer, so the title row comes straight before the bottom gap.
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height((8f * scale).dp))
            Text(
                description,
                color = HealthReportDetailBodyText,
                fontSize = (17f * scale).sp,
                lineHeight = (20f * scale).sp
            )
        }
        // When false, the item ends at its last text with no 12-unit trailing space.
        if (showBottomGap) {
            Spacer(Modifier.height((12f * scale).dp))
        }
    }
}

/**
 * Prefixes the text with a bullet and a space, so an empty string still shows the bullet.
 */
@Composable
private fun HealthReportBulletText(text: String, scale: Float) {
    Text(
        "• $text",
        color = HealthReportDetailBodyText,
        fontSize = (17f * scale).sp,
        lineHeight = (20f * scale).sp
    )
}

/*
 * Two private Compose building blocks for a health report analysis detail screen: an advice card
 * with an icon, a colored title and body text, and a full-screen image preview dialog. Every size
 * in the card is a base dp or sp value multiplied by the caller's scale factor, so the whole card
 * grows or shrinks together. The preview dialog pages through a list of image strings, starting at
 * a given page, and closes on any tap or dismiss request.
 */

/**
 * All dimensions scale linearly: scale 1.5 gives a 228dp minimum height, 12dp corners, 24dp
 * padding, a 42dp icon and a 28.5sp title.
 */
@Composable
private fun HealthReportAdviceItem(
    iconRes: Int,
    title: String,
    titleColor: Color,
    backgroundColor: Color,
    text: String,
    scale: Float,
) {
    // The clip comes before the background so the fill gets rounded corners, and the padding comes
    // after it so the padded area is colored too; heightIn sets a minimum height only, so longer
    // text still grows the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (152f * scale).dp)
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(backgroundColor)
            .padding((16f * scale).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The icon has no content description because the title text next to it carries the
            // meaning.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size((28f * scale).dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width((8f * scale).dp))
            Text(
                text = title,
                color = titleColor,
                fontSize = (19f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (21f * scale).sp,
            )
        }
        Spacer(modifier = Modifier.height((12f * scale).dp))
        // The body shares the title's 21 times scale line height, although its font is smaller.
        Text(
            text = text,
            color = HealthReportDetailBodyText,
            fontSize = (17f * scale).sp,
            lineHeight = (21f * scale).sp,
        )
    }
}

@Composable
private fun HealthReportImagePreviewDialog(
    images: List<String>,
    initialPage: Int,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the dialog span the full screen instead of the
    // narrower platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The zoomable pager pages through the images, starting at initialPage; a tap closes it.
        HealthReportImagePreviewContent(images = images, index = initialPage, onDismiss = onDismiss)
    }
}

/*
 * Shows report images full-screen on black, one per pager page, with pinch zoom and a limited pan,
 * and a tap on the backdrop calls onDismiss. Each page's transform callback writes its page number
 * into the shared zoomedPage state while it is zoomed past 1x. The pager turns off swiping
 * whenever that state is set, so a drag pans the zoomed image instead of changing page. A page
 * counter is drawn when there is more than one image, and a helper keeps one Sketch per platform
 * context.
 */
@Composable
internal fun HealthReportImagePreviewContent(
    images: List<String>,
    index: Int,
    onDismiss: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .debounceClick(onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        // Holds the page that is currently zoomed, or null when every page is at 1x. It is the
        // only link between the per-page gestures and the pager's swipe setting.
        val zoomedPage = remember { mutableStateOf<Int?>(null) }
        // The images list must not be empty. With no images, lastIndex is -1 and coerceIn gets an
        // empty range. An index out of range is clamped, so index 7 with 3 images opens page 2.
        val pagerState = rememberPagerState(
            initialPage = index.coerceIn(0, images.lastIndex),
            pageCount = { images.size },
        )

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = zoomedPage.value == null,
        ) { page ->
            val scale = remember(page) { mutableStateOf(1f) }
            // Scale and offset are keyed on the page, so each page keeps its own zoom and pan.
            val offset = remember(page) { mutableStateOf(Offset.Zero) }
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // These are the page's pixel bounds, which set how far a zoomed image may be
                // moved.
                val containerWidthPx = constraints.maxWidth.toFloat()
                val containerHeightPx = constraints.maxHeight.toFloat()
                // Zoom is first clamped to the 1x to 4x range, and the pan limits come from that
                // clamped value.
                val transformState = rememberTransformableState { zoomChange, panChange, _ ->
                    val nextScale = (scale.value * zoomChange).coerceIn(1f, 4f)
                    val extraZoomFactor = nextScale - 1f
                    // The graphics layer scales around the centre, so each side grows by half of
                    // size*(scale-1). For example, a 1000px-wide box at 2x gives maxOffsetX =
                    // 1000*1/2 = 500.
                    val maxOffsetX = containerWidthPx * extraZoomFactor / 2f
                    val maxOffsetY = containerHeightPx * extraZoomFactor / 2f
                    scale.value = nextScale
                    // Pan is limited so the zoomed image stays within the container.
                    offset.value = if (nextScale == 1f) {
                        Offset.Zero
                    } else {
                        Offset(
                            x = (offset.value.x + panChange.x).coerceIn(-maxOffsetX, maxOffsetX),
                            y = (offset.value.y + panChange.y).coerceIn(-maxOffsetY, maxOffsetY),
                        )
                    }
                    // Any zoom above 1x, even a small one, locks the pager on this page until
                    // scale goes back to exactly 1.
                    zoomedPage.value = if (nextScale > 1f) page else null
                }
                // The scale and translation are applied before transformable, so the gesture reads
                // from the same state it draws.
                HealthReportRemoteImage(
                    images[page],
                    "原始报告单图片预览",
                    ContentScale.Fit,
                    true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offset.value.x,
                            translationY = offset.value.y,
                        )
                        .transformable(
                            state = transformState,
                            canPan = { scale.value > 1f },
                        ),
                )
            }
        }

        // The counter is 1-based. Page index 0 of 3 shows as 1/3.
        if (images.size > 1) {
            Text(
                text = "${pagerState.currentPage + 1}/${images.size}",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * The Sketch is remembered with the context as key, so a new instance is made only when the
 * platform context changes.
 */
@Composable
private fun rememberHealthReportSketch(): Sketch {
    val context = LocalPlatformContext.current
    return remember(context) { Sketch(context) }
}

/*
 * Composable pieces for a health report detail screen: an advice card, a reminder card with a
 * disclaimer, a shared rounded card container and a dashed divider. Every size in dp or sp is
 * multiplied by scale, so spacing, corners, text and dashes all scale together. Both sections put
 * their content inside HealthReportDetailCard, and the advice section styles each item by its
 * position in the list.
 */

@Composable
private fun HealthReportAdviceSection(
    data: HealthReportAnalysisData?,
    scale: Float,
) {
    // A null data gives an empty list through the safe call and orEmpty, so the placeholder line
    // is shown instead of items.
    val adviceList = data?.resolveHealthReportAdviceItems().orEmpty()

    HealthReportDetailCard(scale = scale) {
        HealthReportSectionHeader(
            R.drawable.health_report_detail_ai,
            "AI专家健康建议",
            scale,
        )
        Spacer(modifier = Modifier.height((16f * scale).dp))
        if (adviceList.isEmpty()) {
            HealthReportBulletText("暂无健康建议", scale)
        } else {
            // If the style list held three entries, item index 4 would take style 1 (4 % 3).
            adviceList.forEachIndexed { index, item ->
                // Styles repeat when there are more items than styles.
                val style = HealthReportAdviceStyles[index % HealthReportAdviceStyles.size]
                HealthReportAdviceItem(
                    style.iconRes,
                    item.title,
                    style.titleColor,
                    style.backgroundColor,
                    item.text,
                    scale,
                )
                // Spacers go only between items, so three items give two spacers and no gap after
                // the last.
                if (index != adviceList.lastIndex) {
                    Spacer(modifier = Modifier.height((16f * scale).dp))
                }
            }
        }
    }
}

@Composable
private fun HealthReportReminderSection(scale: Float) {
    // A white fill at 48% alpha lets whatever lies behind the card show through.
    HealthReportDetailCard(
        scale = scale,
        backgroundColor = Color.White.copy(alpha = 0.48f),
    ) {
        // Unlike the advice header, this passes an orange tint plus 18f and 22.dp in place of the
        // defaults.
        HealthReportSectionHeader(
            R.drawable.health_report_detail_reminder,
            "小助手提醒您",
            scale,
            HealthReportReminderOrange,
            18f,
            22.dp
        )
        Spacer(modifier = Modifier.height((12f * scale).dp))
        Text(
            text = buildAnnotatedString {
                append("本报告由人工智能分析生成，")
                // Only this middle clause is SemiBold; color, size and line height for all three
                // parts come from the Text below.
                withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append("不作为临床诊断建议")
                }
                append("，所有的健康建议仅供参考。若感到身体不适，请务必前往医院咨询专业医生。")
            },
            color = HealthReportReminderOrange,
            fontSize = (14f * scale).sp,
            lineHeight = (24f * scale).sp,
        )
    }
}

@Composable
private fun HealthReportDetailCard(
    scale: Float,
    modifier: Modifier = Modifier,
    backgroundColor: Color = HealthReportDetailCardBackground,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first. Clip runs before background so the fill gets rounded
    // corners, and padding comes last so the padded area is filled too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(backgroundColor)
            .padding((16f * scale).dp),
        content = content
    )
}

@Composable
private fun HealthReportDashedDivider(scale: Float) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height((1f * scale).dp)
    ) {
        // The line runs through the vertical center with a stroke as thick as the canvas, so it
        // fills the 1f * scale dp strip. The dashes are 4dp on and 3dp off, both times scale, so scale = 1.5
        // gives 6dp dashes and 4.5dp gaps.
        drawLine(
            color = Color(0xFFE8C077),
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(4.dp.toPx() * scale, 3.dp.toPx() * scale),
                phase = 0f,
            )
        )
    }
}
