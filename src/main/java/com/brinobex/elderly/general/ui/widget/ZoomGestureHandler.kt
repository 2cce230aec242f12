/*
 * Handles taps on a zoomable viewport. A double tap animates scale and offset between 1x and a
 * 2.5x zoom aimed at the tapped point, and a single tap goes to onSingleTap. Scale and offset are
 * shared states written by the animation. zoomAnimationJob holds the running animation, so a new
 * double tap cancels it and starts from whatever values are current.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ZoomGestureHandler(
    private val viewportWidth: Float,
    private val viewportHeight: Float,
    private val animationScope: CoroutineScope,
    private val zoomAnimationJob: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val onScaleChanged: (Float) -> Unit,
    private val onSingleTap: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                zoomAnimationJob.value?.cancel()
                val startScale = scale.floatValue
                val startOffset = offset.value

                val (targetScale, targetOffset) = if (scale.floatValue > 1.05f) {
                    // Above 1.05 counts as zoomed in, so a double tap resets to 1x with no pan.
                    1f to Offset.Zero
                } else {
                    val boostedScale = 2.5f

                    val center = Offset(viewportWidth / 2f, viewportHeight / 2f)

                    // 把最大平移也一起放大
                    val extraW = viewportWidth * (boostedScale - 1f)
                    val extraH = viewportHeight * (boostedScale - 1f)
                    // At scale s the content overhangs the viewport by size*(s-1), half on each
                    // side, and that bounds the pan. For a width of 1000, maxX = 1500 / 2 = 750.
                    val maxX = (extraW / 2f).coerceAtLeast(0f)
                    val maxY = (extraH / 2f).coerceAtLeast(0f)

                    // Pulls the tapped point toward the center. In a 1000x800 viewport, a tap at
                    // (100, 400) gives (400, 0) * 1.5 = (600, 0).
                    val rawOffset = (center - tapOffset) * (boostedScale - 1f)

                    val clampedOffset = Offset(
                        x = rawOffset.x.coerceIn(-maxX, maxX),
                        y = rawOffset.y.coerceIn(-maxY, maxY),
                    )

                    boostedScale to clampedOffset
                }

                zoomAnimationJob.value = animationScope.launch {
                    // Drives a 0..1 fraction over 220 ms and interpolates from the start values
                    // captured after the cancel. A cut-off zoom therefore continues from its
                    // current state without a jump.
                    animate(
                        initialValue = 0f,
                        targetValue = 1f,
                        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing)
                    ) { fraction, _ ->
                        scale.floatValue = startScale + (targetScale - startScale) * fraction
                        offset.value = Offset(
                            x = startOffset.x + (targetOffset.x - startOffset.x) * fraction,
                            y = startOffset.y + (targetOffset.y - startOffset.y) * fraction,
                        )
                        // Reports the scale on every frame so observers follow the animation.
                        onScaleChanged(scale.floatValue)
                    }
                }
            },
            onTap = {
                onSingleTap()
            }
        )
    }
}
