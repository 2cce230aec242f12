/*
 * Shows report images full-screen on black, one per pager page, with pinch zoom and a limited pan,
 * and a tap on the backdrop calls onDismiss. Each page's transform callback writes its page number
 * into the shared zoomedPage state while it is zoomed past 1x. The pager turns off swiping
 * whenever that state is set, so a drag pans the zoomed image instead of changing page. A page
 * counter is drawn when there is more than one image, and a helper keeps one Sketch per platform
 * context.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.brinobex.elderly.general.ui.widget.debounceClick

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
