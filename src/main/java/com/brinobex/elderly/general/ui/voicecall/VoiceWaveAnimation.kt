/*
 * Draws an animated five-bar voice wave icon in Compose. An infinite transition sweeps a progress
 * value from 0 to 1 every cycle. On each draw, the Canvas turns that progress into bar heights
 * blended between neighbouring keyframes. It then scales the 32-unit design grid to the real
 * canvas width and draws rounded bars centred on the vertical middle.
 */
package com.brinobex.elderly.general.ui.voicecall

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One pass through all six keyframe segments, so each segment lasts 150 ms.
 */
private const val VOICE_WAVE_CYCLE_MS = 900
private const val VOICE_WAVE_DESIGN_SIZE = 32f
private const val VOICE_WAVE_BAR_WIDTH = 4f
private const val VOICE_WAVE_BAR_RADIUS = 2f
private val VoiceWaveOrange = Color(0xFFFF8D28)
/**
 * Left edges of the bars; with 4-unit width they span 2 to 30, leaving a 2-unit margin on each
 * side of the 32-unit grid.
 */
private val VoiceWaveBarXPositions = floatArrayOf(2f, 8f, 14f, 20f, 26f)
// Bar heights per keyframe on the 32-unit design grid; the last frame matches the
// first, so wrapping back to frame 0 keeps the loop seamless.
private val VoiceWaveFrameHeights: Array<FloatArray> =
    arrayOf(
        floatArrayOf(4f, 4f, 4f, 4f, 4f),
        floatArrayOf(6f, 12f, 20f, 12f, 6f),
        floatArrayOf(4f, 9f, 14f, 9f, 4f),
        floatArrayOf(4f, 6f, 10f, 6f, 4f),
        floatArrayOf(4f, 8f, 9f, 8f, 4f),
        floatArrayOf(4f, 4f, 4f, 4f, 4f),
    )

@Composable
fun VoiceWaveAnimation(
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    color: Color = VoiceWaveOrange,
    contentDescription: String = "正在播放语音",
) {
    val transition = rememberInfiniteTransition(label = "voice-wave-icon")
    // Restart jumps straight from 1 back to 0, and progress 1 already resolves to frame 0's
    // heights, so the jump shows no change.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(VOICE_WAVE_CYCLE_MS, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "voice-wave-progress",
    )

    Canvas(
        modifier = modifier
            .size(size)
            .semantics { this.contentDescription = contentDescription },
    ) {
        // Scale comes from the width only, relying on the square size modifier; for example 64
        // units of width give a scale of 2.
        val scale = this.size.width / VOICE_WAVE_DESIGN_SIZE
        val barHeights = interpolatedBarHeights(progress)

        VoiceWaveBarXPositions.forEachIndexed { index, barX ->
            val scaledHeight = barHeights[index] * scale
            // Subtracting half the height keeps each bar centred, so bars grow up and down
            // equally.
            val top = center.y - scaledHeight / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(barX * scale, top),
                size = Size(VOICE_WAVE_BAR_WIDTH * scale, scaledHeight),
                cornerRadius = CornerRadius(
                    VOICE_WAVE_BAR_RADIUS * scale,
                    VOICE_WAVE_BAR_RADIUS * scale,
                ),
            )
        }
    }
}

private fun interpolatedBarHeights(progress: Float): FloatArray {
    val frameCount = VoiceWaveFrameHeights.size
    // For example, progress 0.25 gives 1.5, so frame 1 is blended halfway toward frame 2, and the
    // middle bar becomes 20 + (14 - 20) * 0.5 = 17.
    val scaledProgress = progress.coerceIn(0f, 1f) * frameCount
    // At progress exactly 1, scaledProgress is 6; clamping to 5 gives interpolation 1 toward frame
    // 0, avoiding an out-of-range index.
    val startFrame = scaledProgress.toInt().coerceIn(0, frameCount - 1)
    val interpolation = scaledProgress - startFrame
    // The modulo makes the last segment blend back into frame 0.
    val endFrame = (startFrame + 1) % frameCount

    // The result is indexed in step with VoiceWaveBarXPositions, so every keyframe must hold
    // exactly one height per bar position.
    return FloatArray(VoiceWaveFrameHeights[startFrame].size) { index ->
        val start = VoiceWaveFrameHeights[startFrame][index]
        val end = VoiceWaveFrameHeights[endFrame][index]
        start + (end - start) * interpolation
    }
}

@Preview
@Composable
private fun VoiceWaveAnimationPreview() {
    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        VoiceWaveAnimation()
        Spacer(Modifier.height(24.dp))
        // Showing a second icon at double size checks that bars, gaps and corner radii all scale
        // together.
        VoiceWaveAnimation(size = 64.dp)
    }
}
