/*
 * Builds the event center's scrollable list: a full-size LazyColumn on a fixed light background,
 * whose items all come from eventCenterV2Content, which runs in the column's scope with the
 * recommendations, UI state, cards, selected category and callbacks. A small helper reads a
 * date-time out of a MutableState.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.github.panpf.sketch.Sketch
import java.time.LocalDateTime
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import android.os.Build
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Painted behind the whole list.
 */
private val V2Background = Color(0xFFF6F7FB)

// Content of the pull-to-refresh box: the full-size event list.
@Composable
internal fun BoxScope.eventCenterV2ScreenContent(
    bottomInset: Dp,
    listState: LazyListState,
    onRefresh: () -> Unit,
    recommendations: List<EventCenterV2Card>,
    sketch: Sketch,
    onItemClick: (EventCenterItem) -> Unit,
    selectedCategory: EventCenterCategory,
    onCategorySelected: (EventCenterCategory) -> Unit,
    uiState: EventCenterUiState,
    onAction: () -> Unit,
    cards: List<EventCenterV2Card>,
    onItemAction: (EventCenterV2Card) -> Unit
) {
    // The bottom padding is 24dp plus bottomInset, so the last item can scroll clear of the inset
    // area; for example, a 48dp inset gives 72dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(V2Background),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp + bottomInset)
    ) {
        // The arguments are positional, so their order must match the builder's parameters; the
        // builder runs on this LazyListScope.
        eventCenterV2Content(
            recommendations,
            uiState,
            cards,
            onRefresh,
            sketch,
            onItemClick,
            selectedCategory,
            onCategorySelected,
            onAction,
            onItemAction,
        )
    }
}

/**
 * Returns whatever value the state holds at the moment of the call.
 */
private fun currentDateTime(
    state: MutableState<LocalDateTime>
): LocalDateTime = state.value

/*
 * Builds the event centre's lazy list in a fixed top-to-bottom order: banner, an optional
 * horizontal recommendation strip, the category picker, an optional error message with retry, one
 * card per visible event, and an empty placeholder. All data arrives through the parameters, and
 * the only shared state read is `errorMessage` and `isLoading` on `state`. Click handlers are
 * passed down to the item composables unchanged. Every entry has a key, so event keys share one
 * key space with the fixed keys such as "banner" and "categories" and must not collide with them.
 */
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
    onEventClick: (EventCenterItem) -> Unit,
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
            EventCenterEmptyContent()
        }
    }
}

/*
 * Draws one event card as layered content in a Box: the full cover image, then on Android 12 and
 * later a blurred copy of the cover shown only below 124dp, a type label in the top-left corner,
 * and a translucent white info panel that starts 124dp down. The panel holds a row with the status
 * badge and title, three meta lines with icons, and an action pill anchored to the bottom-right.
 * The widths of the type label and the action pill are measured from their text during
 * composition. The meta column reserves end padding equal to the pill width so its text never runs
 * under the pill.
 */
private val V2ItemBackground = Color(0xFFF1F1F1)
/**
 * Accent color used both to start the active status badge gradient and to fill the action pill.
 */
private val V2Primary = Color(0xFFFFA81D)

@Composable
fun EventCenterV2EventCard(card: EventCenterV2Card, sketch: Sketch, onClick: () -> Unit, onAction: () -> Unit) {
    val density = LocalDensity.current
    // The measurer is remembered across recompositions, so both widths below are computed in
    // composition, before layout.
    val textMeasurer = rememberTextMeasurer()
    val typeLabelStyle = V2LabelStyle.copy(fontSize = 14.sp, lineHeight = 20.sp)
    // The same SemiBold style measures the action text and draws it, so the measured width matches
    // the drawn text.
    val actionLabelStyle = typeLabelStyle.copy(fontWeight = FontWeight.SemiBold)
    // The width is the single-line text width plus 26dp: 20dp of horizontal padding and 6dp of
    // slack. It is capped at 240dp. A 60dp label gets 86dp. A 300dp label gets 240dp, and the Text
    // ellipsizes.
    val typeWidth = with(density) { (textMeasurer.measure(card.typeText, typeLabelStyle, softWrap = false, maxLines = 1).size.width.toDp() + 26.dp).coerceAtMost(240.dp) }
    // The width is the text width plus 30dp for the 15dp padding on each side, with a floor of
    // 82dp. 40dp of text gives 82dp and 70dp of text gives 100dp. There is no upper bound, so long
    // action text widens the pill and narrows the meta column.
    val actionWidth = with(density) { (textMeasurer.measure(card.actionText, actionLabelStyle, softWrap = false, maxLines = 1).size.width.toDp() + 30.dp).coerceAtLeast(82.dp) }
    // clip comes before background and clickable so both the fill and the ripple follow the 24dp
    // corners.
    Box(Modifier.fillMaxWidth().clip(V2Corner).background(V2ItemBackground).clickable(onClick = onClick)) {
        // matchParentSize does not add to the Box size, so the card height comes only from the
        // Column: the 124dp spacer plus the panel.
        EventCenterV2Cover(card.coverUrl, sketch, Modifier.matchParentSize())
        // Blurred copy of the cover, drawn only below the top 124dp, behind the info panel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EventCenterV2Cover(card.coverUrl, sketch, Modifier.matchParentSize().drawWithContent { clipRect(top = 124.dp.toPx()) { this@drawWithContent.drawContent() } }.blur(12.dp))
        // Drawn after both cover layers so it sits on top. Its width is fixed by typeWidth, so
        // capped text ellipsizes.
        Text(card.typeText, Modifier.width(typeWidth).background(V2TypeGradient).padding(horizontal = 10.dp, vertical = 6.dp), Color.White, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = typeLabelStyle)
        Column {
            // This height must match the clipRect top of the blurred layer, or the blur edge and
            // the panel edge stop lining up.
            Spacer(Modifier.height(124.dp))
            // On SDKs below S there is no blurred layer, so the sharp cover shows through this 65%
            // white panel.
            Box(Modifier.fillMaxWidth().heightIn(min = 138.dp).background(Color.White.copy(alpha = .65f)).padding(horizontal = 16.dp, vertical = 12.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (card.status in listOf(
                                            EventCenterV2Status.Registering,
                                            EventCenterV2Status.Ongoing
                                        )
                                    )
                                        Brush.horizontalGradient(listOf(V2Primary, Color(0xFFFFCE5C)))
                                    else
                                        Brush.horizontalGradient(listOf(Color(0xFFE7E9EC), Color(0xFFF0F1F3)))
                                )
                                .testTag("event_center_v2_status_badge")
                                .padding(horizontal = 4.dp)
                        ) {
                            Text(
                                text = card.status.text,
                                color = Color(0xFF323232),
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = V2LabelStyle
                            )
                        }
                        Spacer(Modifier.width(4.dp))
                        // weight(1f) gives the title whatever row width the badge leaves, and the
                        // title ellipsizes inside it.
                        Text(card.item.title, Modifier.weight(1f), color = V2Text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = V2LabelStyle)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The 8dp beyond actionWidth keeps a gap between the meta text and the pill.
                    Column(Modifier.fillMaxWidth().padding(end = actionWidth + 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        EventCenterV2Meta(R.drawable.event_center_v2_clock, card.startText)
                        EventCenterV2Meta(R.drawable.event_center_v2_location, card.location)
                        EventCenterV2Meta(R.drawable.event_center_v2_users, card.participationText)
                    }
                }
                // The pill aligns inside the panel padding, so it sits 16dp from the right and
                // 12dp from the bottom. Its own clickable takes taps on the pill instead of the
                // card onClick.
                Box(Modifier.align(Alignment.BottomEnd).width(actionWidth).heightIn(min = 36.dp).clip(RoundedCornerShape(20.dp)).background(V2Primary).clickable(onClick = onAction).padding(horizontal = 15.dp, vertical = 6.dp), Alignment.Center) { Text(card.actionText, color = V2Text, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = actionLabelStyle) }
            }
        }
    }
}

private val V2TypeGradient = Brush.horizontalGradient(listOf(Color(0xFFEEA651), Color(0xFFFFE99C)))

private val V2Text = Color(0xFF201E18)
/**
 * Shared 24dp rounding that clips the whole card.
 */
private val V2Corner = RoundedCornerShape(24.dp)
/**
 * Base text style. Texts that pass their own color override its grey-blue color.
 */
private val V2LabelStyle = TextStyle(color = Color(0xFF515778), fontSize = 14.sp, lineHeight = 20.sp)

/**
 * One card of the recommendation strip; a tap reports the card's item through onItemClick.
 */
@Composable
internal fun EventCenterV2RecommendationItem(
    card: EventCenterV2Card,
    sketch: Sketch,
    onItemClick: (EventCenterItem) -> Unit,
) {
    EventCenterRecommendation(
        card = card,
        sketch = sketch,
        onClick = { onItemClick(card.item) }
    )
}

/**
 * One padded event card of the list. A tap on the card reports card.item through onItemClick; the
 * action button routes by card.action, so onItemActionClick only receives cards whose action is
 * not Detail.
 */
@Composable
internal fun EventCenterV2EventItem(
    card: EventCenterV2Card,
    sketch: Sketch,
    onItemClick: (EventCenterItem) -> Unit,
    onItemActionClick: (EventCenterV2Card) -> Unit,
) {
    // 16 dp on each side and 12 dp below keep stacked cards apart.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp)
    ) {
        EventCenterV2EventCard(
            card = card,
            sketch = sketch,
            onClick = { onItemClick(card.item) },
            onAction = {
                // A "Detail" action opens the item itself; any other action is handled separately
                when (card.action) {
                    EventCenterV2Action.Detail -> onItemClick(card.item)
                    else -> onItemActionClick(card)
                }
            }
        )
    }
}
