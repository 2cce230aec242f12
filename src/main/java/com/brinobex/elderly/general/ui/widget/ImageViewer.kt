/*
 * A full-screen black image viewer over the caller's content. Images page horizontally from
 * initialIndex; a double tap zooms (ZoomGestureHandler), a single tap or back fades the viewer out
 * and then calls onDismiss. A "n/total" label shows when there is more than one image.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.github.panpf.sketch.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fade-out length in milliseconds. dismissWithAnimation waits this long after hiding the content
 * before it calls onDismiss.
 */
private const val ImageViewerFadeMillis = 200

/**
 * dismissing and contentVisible are remembered for the viewer's lifetime. The single dismiss value
 * built from them serves both the back handler and every page's single tap.
 */
@Composable
fun ImageViewer(
    images: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    contentDescription: String,
) {
    val scope = rememberCoroutineScope()
    val dismissing = remember { mutableStateOf(false) }
    val contentVisible = remember { mutableStateOf(true) }
    // Rebuilt only when scope or onDismiss changes. It keeps the same two state holders, so the
    // once-only guard carries over.
    val dismiss = remember(scope, onDismiss) { DismissAction(scope, dismissing, contentVisible, onDismiss) }
    // initialIndex is clamped into the page range. With 3 images, 7 starts on page 2 and -1 on
    // page 0. An empty list clamps to 0 through coerceAtLeast(0). The page count lambda reads
    // images.size.
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0))) {
        images.size
    }
    val context = LocalPlatformContext.current
    // A single Sketch per platform context, shared by the image on every page.
    val sketch = remember(context) { Sketch(context) }

    BackHandler(onBack = dismiss)

    // When contentVisible turns false, the fadeOut exit runs and the black box leaves composition
    // once it ends.
    AnimatedVisibility(
        visible = contentVisible.value,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                ZoomableImage(
                    url = images[page],
                    sketch = sketch,
                    contentDescription = contentDescription,
                    onSingleTap = dismiss,
                )
            }
            // The page index is zero-based, so the first of four images shows "1/4".
            if (images.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1}/${images.size}",
                    color = Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 48.dp)
                )
            }
        }
    }
}

@Composable
private fun ZoomableImage(
    url: String,
    sketch: Sketch,
    contentDescription: String,
    onSingleTap: () -> Unit,
) {
    val context = LocalPlatformContext.current
    // A new request is built only when the context or url changes, not on every recomposition.
    val request = remember(context, url) { ImageRequest(context, url) }
    // Zoom state is keyed on url, so a page that switches to another image starts again at scale 1
    // with zero offset.
    val scale = remember(url) { mutableFloatStateOf(1f) }
    val offset = remember(url) { mutableStateOf(Offset.Zero) }
    val zoomAnimationJob = remember(url) { mutableStateOf<Job?>(null) }
    val animationScope = rememberCoroutineScope()
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Viewport size in pixels, converted from the constraints with the current density and
        // passed to the gesture handler.
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // The gesture handler writes scale and offset, and graphicsLayer reads them during
        // drawing, so zooming and panning redraw the image without recomposing it.
        AsyncImage(
            request = request,
            sketch = sketch,
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(
                    url,
                    ZoomGestureHandler(
                        viewportWidth = width,
                        viewportHeight = height,
                        animationScope = animationScope,
                        zoomAnimationJob = zoomAnimationJob,
                        scale = scale,
                        offset = offset,
                        onScaleChanged = {},
                        onSingleTap = onSingleTap,
                    )
                )
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                }
        )
    }
}

/**
 * Starts the fade-out once: hides the content, then calls onDismiss after the fade has run.
 * Repeated taps during the fade are ignored.
 */
internal fun dismissWithAnimation(
    scope: CoroutineScope,
    dismissing: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    if (dismissing.value) return
    dismissing.value = true
    // Hiding the content starts AnimatedVisibility's fadeOut. dismissing is not reset afterwards,
    // so this viewer instance dismisses only once.
    contentVisible.value = false
    scope.launch {
        // The coroutine runs in the viewer's remembered scope. If the viewer leaves composition
        // before the delay ends, the coroutine is cancelled and onDismiss is not called.
        delay(ImageViewerFadeMillis.toLong())
        onDismiss()
    }
}
