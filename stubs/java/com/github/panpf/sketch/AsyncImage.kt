// Stand-in for Sketch 4's Compose AsyncImage, AsyncImageState, PainterState and LocalPlatformContext (com.github.panpf.sketch).
package com.github.panpf.sketch

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.request.ImageResult

/** On Android the platform context is the Compose LocalContext. */
val LocalPlatformContext: ProvidableCompositionLocal<Context> = LocalContext

sealed interface PainterState {
    data object Loading : PainterState

    class Success(val painter: Painter) : PainterState

    class Error(val throwable: Throwable?) : PainterState
}

class AsyncImageState internal constructor() {
    /** Null until the first load starts. */
    var painterState: PainterState? by mutableStateOf(null)
        internal set

    internal var image: ImageBitmap? by mutableStateOf(null)
}

@Composable
fun rememberAsyncImageState(): AsyncImageState = remember { AsyncImageState() }

/** Loads the request through sketch and draws it; nothing is drawn until it has loaded. */
@Composable
fun AsyncImage(
    request: ImageRequest,
    sketch: Sketch,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    state: AsyncImageState = rememberAsyncImageState(),
    contentScale: ContentScale = ContentScale.Fit,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    LaunchedEffect(request, sketch) {
        state.image = null
        state.painterState = PainterState.Loading
        // The image is decoded against the screen size, not this composable's measured size, which
        // is what Sketch's own AsyncImage resizes to by default.
        when (val result = sketch.execute(request)) {
            is ImageResult.Success -> {
                val image = result.bitmap.asImageBitmap()
                state.image = image
                state.painterState = PainterState.Success(BitmapPainter(image, filterQuality = filterQuality))
            }
            is ImageResult.Error -> state.painterState = PainterState.Error(result.throwable)
        }
    }
    val image = state.image
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = Alignment.Center,
            contentScale = contentScale,
            filterQuality = filterQuality,
        )
    } else {
        Box(modifier)
    }
}
