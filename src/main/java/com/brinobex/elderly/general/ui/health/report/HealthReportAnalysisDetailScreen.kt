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

private const val HealthReportDetailDesignWidth = 375f
private val HealthReportDetailBackground = Color(0xFFEAF4FF)
private val HealthReportDetailTopBarBackground = Color(0xFFE1EFFF)
private val HealthReportDetailCardBackground = Color.White
private val HealthReportDetailPrimaryText = Color(0xFF1E1E1E)
private val HealthReportDetailBodyText = Color(0xFF323232)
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
        accentColor = HealthReportDetailGreen,
        background = Color(0xFFEFFAF6)
    ),
    HealthReportAdviceStyle(
        iconRes = R.drawable.health_report_detail_sport,
        accentColor = HealthReportDetailPurple,
        background = Color(0xFFF3F1FE)
    ),
    HealthReportAdviceStyle(
        iconRes = R.drawable.health_report_detail_monitor,
        accentColor = HealthReportDetailBlue,
        background = Color(0xFFE1EFFF)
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
        resolvedDetail?.let(::resolveHealthReportPlaybackText).orEmpty()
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

    DisposableEffect(Unit) {
        onDispose {
        }
    }
    // When speech ends for any reason, the record is cleared so the next click starts playback
    // again instead of resuming.
    LaunchedEffect(isSpeaking) {
        if (!isSpeaking) activePlaybackText = null
    }

    HealthReportDetailScaffold(
        status = status,
        detail = detail,
        voicePlaybackState = resolveHealthReportVoiceBarState(
            hasActiveText = isPlaybackActive,
            isSpeaking = isSpeaking,
            isPaused = isPaused
        ),
        onBackClick = onBackClick,
        onReloadClick = { reloadTrigger++ },
        onVoiceClick = {
            when (
                resolveHealthReportPlaybackAction(
                    playbackText = playbackText,
                    hasActiveText = isPlaybackActive,
                    isSpeaking = TTSManager.speakingState.value,
                    isPaused = TTSManager.pausedState.value
                )
            ) {
                HealthReportPlaybackAction.NoContent -> ToastUtils.showShort("暂无可播报内容")
                // The text is marked active only if speak reports success. Interrupting drops any
                // speech already playing.
                HealthReportPlaybackAction.Start -> if (TTSManager.speak(playbackText, interrupt = true)) {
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
