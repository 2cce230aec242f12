/*
 * Builds the report detail pieces from small private composables. The remote image derives a
 * decode spec from the fullscreen flag and turns it into a remembered Sketch request. The
 * placeholder draws static grey bars that stand in for text lines. The voice bar scales every
 * dimension by one factor and picks its label from the current playback state, passing taps on
 * through a debounced handler.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.resize.Precision
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick
import com.brinobex.elderly.multimodal.VoicePlaybackState

// Composables that draw a remote report image, a loading placeholder and a voice playback bar.

private val HealthReportDetailBlue = Color(0xFF0073FF)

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
