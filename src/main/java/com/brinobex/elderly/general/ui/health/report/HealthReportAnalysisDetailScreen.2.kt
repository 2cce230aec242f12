/*
 * Draws a full-screen health report detail page: a top bar with a back button and title, above a
 * body that shows a spinner, a retry view or the report content according to a status value. The
 * scaffold holds no state of its own; the caller supplies the status, the nullable detail, the
 * playback state and all three callbacks. The back callback goes to the top bar, retry goes to the
 * failure view, and speak goes with the detail into the content view. The system bars are given
 * the page background color.
 */
package com.brinobex.elderly.general.ui.health.report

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.R
import com.brinobex.elderly.general.api.HealthReportAnalysisData
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.multimodal.VoicePlaybackState

/**
 * These colors are shared by the scaffold and the top bar. The top bar uses a slightly different
 * tint so it stands apart from the body below it.
 */
private val HealthReportDetailBackground = Color(0xFFEAF4FF)
private val HealthReportDetailTopBarBackground = Color(0xFFE1EFFF)
private val HealthReportDetailBodyText = Color(0xFF323232)
private val HealthReportDetailBlue = Color(0xFF0073FF)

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
            // An Unspecified tint keeps the drawable's own colors. The content description gives
            // screen readers a label for the back action.
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                tint = Color.Unspecified,
                modifier = Modifier.size(24.dp),
            )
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
