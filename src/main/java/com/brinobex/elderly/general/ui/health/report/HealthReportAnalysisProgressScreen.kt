/*
 * Shows the progress of a health-report analysis and polls the server until the report completes
 * or fails. The public screen owns the polling coroutine and three pieces of state: the stage
 * shown, the message and the failure flag. It passes them to a stateless content composable that
 * lays out the page, and the preview feeds that content directly. A stage change from the server
 * is never jumped to at once: each stage on the way is shown for a fixed time, so the list moves
 * forward one row per second. Navigation is left to the caller through the back, home and
 * completion callbacks.
 */
package com.brinobex.elderly.general.ui.health.report

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.widget.debounceClick
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * A non-numeric id ends in the failed state without any request. A completed analysis calls
 * onAnalysisCompleted once, after the last stage has been shown, and the coroutine then ends.
 */
@Composable
fun HealthReportAnalysisProgressScreen(
    reportId: String,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onAnalysisCompleted: (reportId: String) -> Unit
) {
    // Keyed on reportId, so opening a different report resets the stage, message and failure flag
    // instead of carrying over the previous report's progress.
    var displayedStage by remember(reportId) { mutableStateOf(HealthReportAnalysisStage.TextExtracting) }
    var statusMessage by remember(reportId) { mutableStateOf<String?>(null) }
    var analysisFailed by remember(reportId) { mutableStateOf(false) }

    // Restarted when reportId changes and cancelled when the screen leaves composition, which also
    // ends the polling loop.
    LaunchedEffect(reportId) {
        // An id such as "abc" gives null and stops here before any network call.
        val parsedReportId = reportId.toLongOrNull()
        if (parsedReportId == null) {
            statusMessage = "报告参数无效，请返回后重试"
            analysisFailed = true
            ToastUtils.showShort(statusMessage)
            return@LaunchedEffect
        }
        // Counts failed requests in a row; zero means the last request succeeded or none has run
        // yet.
        var consecutiveFailures = 0
        while (true) {
            // Worked example: the first request runs with no wait. After failures 1 and 2 the next
            // try waits 2 s, and from failure 3 on it waits 5 s. After a success the wait comes
            // from the end of the else branch instead, so the counter is 0 here and nothing is
            // added.
            val delayMillis = when {
                consecutiveFailures == 0 -> null
                consecutiveFailures >= ProgressMaxConsecutiveFailures -> ProgressRecoveryPollIntervalMillis
                else -> ProgressPollIntervalMillis
            }
            delayMillis?.let { delay(it) }

            // Any exception from the request counts as a failed poll, except cancellation. That is
            // rethrown so that leaving the screen stops the loop instead of being counted as a
            // failure.
            val status = runCatching {
                ApiService.getHealthReportStatus(parsedReportId)
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                consecutiveFailures += 1
                // 单次轮询失败时保持真实进度和已有提示；仅在持续失败时显示一次兜底说明。
                if (consecutiveFailures == ProgressMaxConsecutiveFailures) {
                    // Because the check is equality, the message and toast appear on the third
                    // failure only; failures four and beyond stay silent while retrying every 5 s.
                    statusMessage = "暂时无法获取分析进度，请稍后重试"
                    ToastUtils.showShort(statusMessage)
                }
                // Skips status handling; the loop head then applies the backoff delay.
                continue
            }

            // A successful response resets the backoff and clears any fallback message shown
            // during earlier failures.
            consecutiveFailures = 0
            statusMessage = null
            // Only Completed and Failed end the loop; every other status value keeps polling.
            when (status.status.toHealthReportProcessStatus()) {
                HealthReportProcessStatus.Completed -> {
                    // Walks the remaining stages up to GeneratingAdvice, one per second, so a fast
                    // finish still shows each row before navigation.
                    displayedStage.stagesUntil(HealthReportAnalysisStage.GeneratingAdvice)
                        .forEach { stage ->
                            delay(ProgressStageDisplayMillis)
                            displayedStage = stage
                        }
                    // Holds the last stage for one more interval before leaving the screen.
                    delay(ProgressStageDisplayMillis)
                    // Passes the parsed number back as text, so an id written as "007" is reported
                    // as "7".
                    onAnalysisCompleted(parsedReportId.toString())
                    return@LaunchedEffect
                }

                // The displayed stage is left where it was, so the list still shows how far the
                // analysis got.
                HealthReportProcessStatus.Failed -> {
                    analysisFailed = true
                    // Takes the first of failReason and statusText that is not blank after
                    // trimming, and falls back to a generic message when both are null or blank.
                    statusMessage = sequenceOf(status.failReason, status.statusText)
                        .mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }
                        .firstOrNull()
                        ?: "报告分析失败，请重新上传"
                    ToastUtils.showShort(statusMessage)
                    return@LaunchedEffect
                }

                else -> {
                    // Maps the response to a stage, given the stage already shown.
                    val latestStage = status.toHealthReportAnalysisStage(displayedStage)
                    // Each stage returned is shown for one second in turn before the next request.
                    displayedStage.stagesUntil(latestStage).forEach { stage ->
                        delay(ProgressStageDisplayMillis)
                        displayedStage = stage
                    }
                    // Waits the normal 2 s interval before the next request; time spent stepping
                    // through stages adds to this.
                    delay(ProgressPollIntervalMillis)
                }
            }
        }
    }

    HealthReportAnalysisProgressContent(
        stage = displayedStage,
        statusMessage = statusMessage,
        analysisFailed = analysisFailed,
        onBackClick = onBackClick,
        onHomeClick = onHomeClick
    )
}

/**
 * Reads only its parameters, which lets the preview render any stage, message or failure state
 * without polling.
 */
@Composable
private fun HealthReportAnalysisProgressContent(
    stage: HealthReportAnalysisStage,
    statusMessage: String?,
    analysisFailed: Boolean,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
    ) {
        // Scales every size against a 375-wide design, clamped to 0.86–1.08. A 320 dp screen gives
        // 0.853, raised to 0.86; 360 dp gives 0.96; 412 dp gives 1.099, cut to 1.08.
        val scale = (maxWidth.value / ProgressDesignWidth).coerceIn(0.86f, 1.08f)
        // Caps the content width at the scaled design width and centres it, so wide screens get
        // margins rather than stretched rows.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = ProgressDesignWidth.dp * scale)
                .align(Alignment.TopCenter),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            ProgressTopBar(scale = scale, onBackClick = onBackClick)
            // Takes the space left between the top bar and the home button and scrolls on its own,
            // so the button stays pinned at the bottom on short screens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp * scale),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                ProgressHero(scale = scale)
                // The title switches on the failure flag only; the message below carries the
                // reason.
                Text(
                    text = if (analysisFailed) "报告分析失败" else "正在深度分析中...",
                    color = ProgressTextPrimary,
                    fontSize = 20f.sp * scale,
                    lineHeight = 24f.sp * scale,
                    fontWeight = FontWeight.SemiBold
                )
                // With no message the default explanation shows in grey. Any message, whether the
                // fallback during failures or a failure reason, shows in red.
                Text(
                    text = statusMessage
                        ?: "AI正在精准识别体检各项数值\n并对比健康基准库",
                    color = if (statusMessage == null) Color(0xFF6F6F6F) else Color(0xFFE85D5D),
                    fontSize = 18f.sp * scale,
                    lineHeight = 32f.sp * scale,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 5.dp * scale)
                )
                Spacer(Modifier.height(13.dp * scale))
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp * scale)
                ) {
                    // One row per stage in declaration order. Only the row equal to the current
                    // stage is highlighted, so finished and pending stages look alike.
                    HealthReportAnalysisStage.entries.forEach { stageItem ->
                        ProgressStageRow(
                            title = stageItem.title,
                            active = stageItem == stage,
                            scale = scale
                        )
                    }
                }
                Spacer(Modifier.height(14.dp * scale))
                BackgroundRunTip(scale = scale)
                Spacer(Modifier.height(18.dp * scale))
            }
            ProgressHomeButton(scale = scale, onHomeClick = onHomeClick)
        }
    }
}

@Composable
private fun ProgressTopBar(scale: Float, onBackClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp * scale),
        contentAlignment = Alignment.Center
    ) {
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
                tint = ProgressTextPrimary
            )
        }
        Text(
            text = "报告分析中",
            color = ProgressTextPrimary,
            fontSize = 18f.sp * scale,
            lineHeight = 21f.sp * scale
        )
    }
}

@Composable
private fun ProgressHero(scale: Float) {
    Box(
        modifier = Modifier
            .height(250.dp * scale)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The factory builds the Lottie view once and starts an endless loop. The update block
        // restarts playback whenever it runs and finds the view stopped.
        AndroidView(
            factory = { context ->
                LottieAnimationView(context).apply {
                    setAnimation(ProgressLottieAsset)
                    repeatCount = LottieDrawable.INFINITE
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    playAnimation()
                }
            },
            update = { animationView ->
                if (!animationView.isAnimating) animationView.playAnimation()
            },
            modifier = Modifier.size(240.dp * scale)
        )
    }
}

@Composable
private fun ProgressStageRow(
    title: String,
    active: Boolean,
    scale: Float
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The active marker is 20 dp and the inactive one 12 dp; the fixed 30 dp row height keeps
        // both vertically centred with the text.
        if (active) {
            Image(
                painter = painterResource(R.drawable.health_report_analysis_stage_active),
                contentDescription = null,
                modifier = Modifier.size(20.dp * scale),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(R.drawable.health_report_analysis_stage_inactive),
                contentDescription = null,
                modifier = Modifier.size(12.dp * scale),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.width(8.dp * scale))
        Text(
            text = title,
            color = if (active) ProgressBlue else ProgressTextSecondary,
            fontSize = 17f.sp * scale,
            lineHeight = 24f.sp * scale,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

@Composable
private fun BackgroundRunTip(scale: Float) {
    // The clip and the border share the same 8 dp rounded shape, so the fill does not show past
    // the rounded border. Padding comes last, so the content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp * scale)
            .clip(RoundedCornerShape(8.dp * scale))
            .background(Color(0xFFF3F8FD))
            .border(
                width = 1.dp,
                color = Color(0xFF88BDFF),
                shape = RoundedCornerShape(8.dp * scale)
            )
            .padding(start = 10.dp * scale, top = 14.dp * scale, end = 18.dp * scale, bottom = 14.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painter = painterResource(R.drawable.health_report_analysis_progress_tip),
            contentDescription = null,
            modifier = Modifier
                .width(40.dp * scale)
                .height(43.dp * scale),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(10.dp * scale))
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "后台自动运行",
                color = ProgressBlue,
                fontSize = 16f.sp * scale,
                lineHeight = 20f.sp * scale,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "您可以返回首页进行其他操作，分析完成后可以直接点击记录进行查看。",
                color = ProgressTextSecondary,
                fontSize = 14f.sp * scale,
                lineHeight = 20f.sp * scale
            )
        }
    }
}

@Composable
private fun ProgressHomeButton(scale: Float, onHomeClick: () -> Unit) {
    // The 88 dp height includes 16 dp of vertical padding, leaving a 56 dp pill. Clip, background
    // and click handling come after the padding, so only that pill is tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp * scale)
            .padding(horizontal = 24.dp * scale, vertical = 16.dp * scale)
            .clip(RoundedCornerShape(36.dp * scale))
            .background(Color.Transparent)
            .debounceClick(onClick = onHomeClick),
        contentAlignment = Alignment.Center
    ) {
        // FillBounds stretches the background image to the pill whatever its aspect ratio.
        Image(
            painter = painterResource(R.drawable.login_button_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = "先去首页看看",
            color = Color.White,
            fontSize = 18f.sp * scale,
            lineHeight = 27f.sp * scale,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Width in dp that the layout sizes were drawn for; it is the divisor for scale.
 */
private const val ProgressDesignWidth = 375f
/**
 * Wait between polls after a success and after the first two failures in a row.
 */
private const val ProgressPollIntervalMillis = 2_000L
/**
 * Slower wait used once consecutive failures reach the limit.
 */
private const val ProgressRecoveryPollIntervalMillis = 5_000L
/**
 * Failure count at which polling slows down and the fallback message is shown once.
 */
private const val ProgressMaxConsecutiveFailures = 3
/**
 * How long each stage row stays highlighted before the next one, and the final pause before
 * completion.
 */
private const val ProgressStageDisplayMillis = 1_000L
/**
 * Name of the animation file that LottieAnimationView loads from the app's assets.
 */
private const val ProgressLottieAsset = "health_report_deep_analysis.lottie"

private val ProgressBlue = Color(0xFF0073FF)
private val ProgressTextPrimary = Color(0xFF1E1E1E)
private val ProgressTextSecondary = Color(0xFF64748B)

/**
 * Renders a mid-list stage with the default message and no failure, with no polling or network
 * call.
 */
@Preview
@Composable
private fun HealthReportAnalysisProgressPreview() {
    HealthReportAnalysisProgressContent(
        stage = HealthReportAnalysisStage.NumericAnalyzing,
        statusMessage = null,
        analysisFailed = false,
        onBackClick = {},
        onHomeClick = {}
    )
}
