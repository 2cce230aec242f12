/*
 * Builds two small pieces of an event list: a one-line row of icon and text, and a cover box that
 * shows a bundled drawable and, when a URL is given, loads a remote image over it with Sketch.
 * Both are private composables that take the caller's modifier. The cover box has no size of its
 * own, so both of its layers fill whatever size the caller's modifier gives it.
 */
package com.brinobex.elderly.general.ui.events

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.github.panpf.sketch.request.ImageRequest
import com.brinobex.elderly.general.R

private val V2LabelStyle = TextStyle(
    fontSize = 14.sp,
    lineHeight = 22.sp,
    fontWeight = FontWeight.Normal
)

@Composable
private fun EventCenterV2Meta(
    @DrawableRes icon: Int,
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) gives the text the row width left after the 16dp icon and the 6dp spacer, so
        // long text is cut to one ellipsized line.
        Text(text = text, modifier = Modifier.weight(1f), color = Color(0xFF323232), fontSize = 14.sp, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = V2LabelStyle)
    }
}

/**
 * The test tag depends on defaultImage: any drawable other than the default list one gets the
 * recommendation tag.
 */
@Composable
private fun EventCenterV2Cover(
    url: String?,
    sketch: Sketch,
    modifier: Modifier,
    @DrawableRes defaultImage: Int = R.drawable.event_center_v2_default_list,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The placeholder stays underneath; the loaded image is drawn over it.
        Image(
            painter = painterResource(defaultImage),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .testTag(
                    if (defaultImage == R.drawable.event_center_v2_default_list) {
                        "event_center_v2_default_list"
                    } else {
                        "event_center_v2_default_recommendation"
                    }
                ),
            contentScale = ContentScale.Crop
        )
        // With a null url only the placeholder is drawn.
        if (url != null) {
            val context = LocalPlatformContext.current
            // Keyed on context and url, so the request is rebuilt only when one of them changes,
            // not on every recomposition.
            val request = remember(context, url) {
                ImageRequest(context, url)
            }
            AsyncImage(
                request = request,
                sketch = sketch,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
