/*
 * Builds the event centre's lazy list in a fixed top-to-bottom order: banner, an optional
 * horizontal recommendation strip, the category picker, an optional error message with retry, one
 * card per visible event, and an empty placeholder. All data arrives through the parameters, and
 * the only shared state read is `errorMessage` and `isLoading` on `state`. Click handlers are
 * passed down to the item composables unchanged. Every entry has a key, so event keys share one
 * key space with the fixed keys such as "banner" and "categories" and must not collide with them.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.blankj.utilcode.util.ToastUtils
import com.github.panpf.sketch.Sketch
import com.brinobex.elderly.general.R

// LazyColumn content builder for the event centre screen: banner, recommendations,
// categories, error message and the event list.
// Declared elsewhere in this file:
// V2Text, V2LabelStyle
// fun EventCenterMessage(message: String?, actionText: String, onAction: () -> Unit)
// fun EventCenterV2Categories(category: EventCenterCategory, onSelect: (EventCenterCategory) -> Unit, onUnlock: () -> Unit)

internal fun LazyListScope.eventCenterV2Content(
    recommendations: List<EventCenterV2Card>,
    state: EventCenterUiState,
    visibleEvents: List<EventCenterV2Card>,
    onBannerClick: () -> Unit,
    sketch: Sketch,
    onEventClick: (EventCenterV2Card) -> Unit,
    category: EventCenterCategory,
    onCategorySelect: (EventCenterCategory) -> Unit,
    onRetry: () -> Unit,
    onCardClick: (EventCenterV2Card) -> Unit,
) {
    // The banner is always the first entry. Its height comes from the width through the aspect
    // ratio, so a 360dp-wide list gives a banner about 146dp tall.
    item(key = "banner") {
        Image(
            painter = painterResource(R.drawable.event_center_v2_banner),
            contentDescription = "精彩瞬间，查看相册",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2.4671052f)
                .clickable(onClick = onBannerClick),
            contentScale = ContentScale.Fit,
        )
    }

    // When there are no recommendations, the heading and the row are both left out, so a title is
    // never shown over an empty strip.
    if (recommendations.isNotEmpty()) {
        item(key = "recommendations") {
            Column {
                Text(
                    text = "活动推荐",
                    color = V2Text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    lineHeight = 28.sp,
                    style = V2LabelStyle,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // The 16dp start padding comes before `clipToBounds`. Cards scrolled to the left
                // are cut off at the margin, while the row's end padding lets the last card scroll
                // clear of the right edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp)
                        .clipToBounds(),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(start = 0.dp, end = 16.dp, top = 12.dp, bottom = 12.dp)
                    ) {
                        // Keys come from each card's `key`. Compose rejects duplicate keys within
                        // one lazy list, so recommendation keys must be unique within this row.
                        items(
                            count = recommendations.size,
                            key = { index -> recommendations[index].key },
                        ) { index ->
                            EventCenterV2RecommendationItem(
                                recommendations[index], sketch, onEventClick
                            )
                        }
                    }
                }
            }
        }
    }

    item(key = "categories") {
        // The locked-category handler is wrapped in `remember`, so the same lambda instance is
        // passed on each recomposition. It only shows a short toast.
        EventCenterV2Categories(
            category,
            onCategorySelect,
            remember { { ToastUtils.showShort("暂未开通功能") } },
        )
        Spacer(Modifier.height(16.dp))
    }

    // A null or blank message adds no error entry, so a whitespace-only error is treated as no
    // error.
    if (!state.errorMessage.isNullOrBlank()) {
        item(key = "error") {
            Box(modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                EventCenterMessage(
                    state.errorMessage,
                    stringResource(R.string.event_center_retry),
                    onRetry,
                )
            }
        }
    }

    // All event rows share one content type, which lets the list reuse their compositions as the
    // user scrolls.
    items(
        count = visibleEvents.size,
        key = { index -> visibleEvents[index].key },
        contentType = { "event" },
    ) { index ->
        EventCenterV2EventItem(visibleEvents[index], sketch, onEventClick, onCardClick)
    }

    // The placeholder needs all three conditions to hold. While loading, or while an error is
    // shown, an empty list adds nothing after the categories, so the empty state never appears
    // together with the error or during a fetch.
    if (visibleEvents.isEmpty() && !state.isLoading && state.errorMessage.isNullOrBlank()) {
        item(key = "empty") {
            EventCenterEmptyState()
        }
    }
}
