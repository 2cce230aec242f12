/*
 * Renders the screen that shows one analysed health report, plus a fallback view with a tappable
 * retry text for when loading the report fails. The content view derives a single scale factor
 * from the available width and passes it to every section, so the image card, voice bar,
 * conclusion, advice and reminder all size together. Tapping a report image records its index in
 * local state, and that state opens a full-screen preview dialog until it is dismissed.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.api.HealthReportAnalysisData
import com.brinobex.elderly.general.ui.widget.debounceClick
import com.brinobex.elderly.multimodal.VoicePlaybackState

private val HealthReportDetailPrimaryText = Color(0xFF1E1E1E)
private val HealthReportDetailBlue = Color(0xFF0073FF)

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
        detail?.let(::resolveHealthReportImages).orEmpty()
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
                voicePlaybackState = playbackState,
                onPlayVoiceClick = onSpeakClick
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
                initialIndex = index,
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
