/*
 * One time-record image from a URL, cropped to the caller's modifier, loaded through the shared
 * TimeRecordSketchProvider instance.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.request.ImageRequest

@Composable
fun TimeRecordImage(
    url: String,
    modifier: Modifier,
    crossfade: Boolean = false,
) {
    val platformContext = LocalPlatformContext.current
    val context = remember(platformContext) { platformContext.applicationContext }
    val sketch = remember(context) { TimeRecordSketchProvider.get(context) }
    // The request is rebuilt only when the URL, the context or the crossfade flag changes.
    val request = remember(context, url, crossfade) {
        ImageRequest(context, url) {
            if (crossfade) crossfade()
        }
    }
    AsyncImage(
        request = request,
        sketch = sketch,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.High,
    )
}
