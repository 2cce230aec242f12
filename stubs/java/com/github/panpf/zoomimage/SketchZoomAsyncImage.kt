// Stand-in for zoomimage's SketchZoomAsyncImage (com.github.panpf.zoomimage): shows the image through the Sketch stand-in, without zoom gestures.
package com.github.panpf.zoomimage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.github.panpf.sketch.request.ImageRequest

@Composable
fun SketchZoomAsyncImage(
    uri: String?,
    sketch: Sketch,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    val context = LocalPlatformContext.current
    val request = remember(context, uri) { ImageRequest(context, uri) }
    // The whole image is decoded once; zoomimage also decodes large images in tiles at full detail
    // when zoomed in.
    AsyncImage(
        request = request,
        sketch = sketch,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        filterQuality = filterQuality,
    )
}
