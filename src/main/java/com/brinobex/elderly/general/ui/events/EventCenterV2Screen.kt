/*
 * Builds the event center screen in Compose. It sets the system bar colours and keeps a clock
 * state that ticks once a minute. From that clock it derives card models for both the main list
 * and the recommendation strip. A top bar sits above a pull-to-refresh area that fills the
 * remaining height. The loading flag drives the refresh indicator, and the retry callback serves
 * both pull-to-refresh and error retry.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.Sketch
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.brinobex.elderly.general.R
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.text.font.FontFamily
import com.brinobex.elderly.general.ui.common.HiddenFeaturePlaceholder
import androidx.compose.foundation.layout.widthIn
import androidx.annotation.DrawableRes
import androidx.compose.ui.platform.testTag
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest

private val V2Background = Color(0xFFF6F7FB)
private val V2ItemBackground = Color(0xFFF1F1F1)
private val V2Primary = Color(0xFFFFA81D)
// Nine stops fading the primary colour out to transparent.
private val V2TypeGradient = Brush.horizontalGradient(
    colors = List(9) { index ->
        val factor = 1f - (index / 8f)
        // Channels and alpha are scaled by the same factor. Index 4 gives factor 0.5, so each
        // channel and the alpha are halved. Index 8 gives factor 0, a fully transparent black
        // stop.
        Color(
            red = V2Primary.red * factor,
            green = V2Primary.green * factor,
            blue = V2Primary.blue * factor,
            alpha = factor,
        )
    },
)
private val V2Text = Color(0xFF1E1E1E)
private val V2Secondary = Color(0xFF6E6C6A)
private val V2Corner = RoundedCornerShape(8.dp)
/**
 * Font padding is dropped and text is centred in its line height without trimming, so labels sit
 * vertically centred.
 */
private val V2LabelStyle = TextStyle(
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

@Composable
fun EventCenterV2Screen(
    state: EventCenterUiState,
    onBackClick: () -> Unit,
    onRegistrationRecordClick: () -> Unit,
    onBannerAlbumClick: () -> Unit,
    onRetryClick: () -> Unit,
    onItemClick: (EventCenterItem) -> Unit,
    onItemActionClick: (EventCenterV2Card) -> Unit,
    category: EventCenterCategory = EventCenterCategory.All,
    recommendationItems: List<EventCenterItem> = emptyList(),
    onCategoryClick: (EventCenterCategory) -> Unit = {},
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))

    // Holds the time that card building depends on; it starts at the value read on first
    // composition.
    val now = remember { mutableStateOf(eventCenterNow()) }
    // Refresh the current time once a minute so the cards stay up to date.
    LaunchedEffect(Unit) {
        // The Unit key starts the loop once, and the effect coroutine is cancelled when the screen
        // leaves composition, which is what ends the loop.
        while (true) {
            delay(60_000)
            now.value = eventCenterNow()
        }
    }

    // Rebuilt when the items change or the clock ticks, so cards refresh every minute even with
    // unchanged items.
    val cards = remember(state.items, now.value) {
        buildEventCenterV2Cards(state.items, now.value)
    }
    // Recommendations go through the same card builder with the same clock before
    // eventCenterRecommendations sees them.
    val recommendations = remember(recommendationItems, now.value) {
        eventCenterRecommendations(buildEventCenterV2Cards(recommendationItems, now.value))
    }
    val context = LocalPlatformContext.current
    // Built from the application context and kept until the platform context changes.
    val sketch = remember(context) {
        Sketch(context.applicationContext)
    }
    val listState = rememberLazyListState()
    // Handed to the content area so the list can clear the navigation bar.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(V2Background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EventCenterV2TopBar(
            onBack = onBackClick,
            onRecords = onRegistrationRecordClick,
        )
        // weight(1f) gives this box all height left under the top bar.
        PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = onRetryClick,
            modifier = Modifier.weight(1f),
        ) {
            // Arguments are positional, so their order must match eventCenterV2ScreenContent, which
            // runs in the PullToRefreshBox scope.
            eventCenterV2ScreenContent(
                bottomPadding, listState, onBannerAlbumClick, recommendations, sketch, onItemClick, category, onCategoryClick, state, onRetryClick, cards, onItemActionClick)
        }
    }
}

/*
 * Builds two Compose pieces for an event center: an empty state with a fixed-size illustration
 * above a localized message, and a white rounded card showing a centered message with an optional
 * tappable action line. Both use file-level color and corner-shape constants.
 */

@Composable
internal fun EventCenterEmptyContent() {
    // The 320dp minimum height centers the illustration and label in at least that much space.
    // Taller content still grows the box.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it and only the label is read.
            Image(
                painter = painterResource(R.drawable.event_empty_activity),
                contentDescription = null,
                modifier = Modifier.width(160.dp).height(148.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.event_center_empty), color = V2Text, fontSize = 17.sp, lineHeight = 25.sp)
        }
    }
}

/**
 * The action line appears only when actionText is non-null and not blank, so " " shows no action.
 * The default onActionClick does nothing.
 */
@Composable
internal fun EventCenterMessage(text: String, actionText: String? = null, onActionClick: () -> Unit = {}) {
    // Order matters: clip comes before background so the white fill takes the rounded corners.
    // Padding comes after background so the padded area is also white.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 120.dp)
                .clip(V2Corner)
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Color(0xFF5A6A85), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        // An empty or whitespace-only action text is treated the same as null.
        if (!actionText.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // Only the action text itself responds to taps, not the whole card.
            Text(
                actionText,
                modifier = Modifier.clickable { onActionClick() },
                color = Color(0xFFFF8800),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
        }
    }
}

/*
 * Renders the header bar and the category tab strip of the event centre screen as two stateless
 * composables. Both measure their labels with a text measurer before layout, then use the width
 * that BoxWithConstraints reports to decide where text goes and how wide it may be. The top bar
 * keeps its title centred unless the back button or the records link would overlap it. The tab
 * strip keeps natural tab widths when they fit, otherwise it splits the space equally. Selection
 * and all clicks go back to the caller through callbacks.
 */

/**
 * Places a 44dp back button at the start and the records link at the end, and fits the title
 * between them.
 */
@Composable
private fun EventCenterV2TopBar(
    onBack: () -> Unit,
    onRecords: () -> Unit,
) {
    val recordsLabel = stringResource(R.string.event_center_registration_record)
    val pageTitle = stringResource(R.string.event_center_title)
    val actionStyle = V2LabelStyle.copy(fontSize = 16.sp, lineHeight = 24.sp)
    val titleStyle = V2LabelStyle.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
    val measurer = rememberTextMeasurer()
    val recordsWidth = LocalDensity.current.run {
        // The 32dp added here matches the 16dp horizontal padding on each side of the records Text
        // below, so the reserved width equals the link's real footprint.
        measurer.measure(recordsLabel, actionStyle, softWrap = false, maxLines = 1).size.width.toDp() + 32.dp
    }
    val fullTitleWidth = LocalDensity.current.run {
        measurer.measure(pageTitle, titleStyle, softWrap = false, maxLines = 1).size.width.toDp()
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) {
            // Centre the title in the bar, but keep it clear of the back button and the records link.
            val titleWidth = fullTitleWidth.coerceAtMost((maxWidth - 44.dp - recordsWidth - 8.dp).coerceAtLeast(0.dp))
            val idealTitleOffset = (maxWidth - titleWidth) / 2
            val maxTitleOffset = maxWidth - recordsWidth - 8.dp - titleWidth
            // The upper bound is raised to at least 44dp first, so the range is never inverted.
            // For example, with maxWidth 360, records 96 and title 80, the ideal offset is 140,
            // the limit is 176, and the title stays at 140. With a 200dp title, the ideal is 80
            // and the limit is 56, so the title is pushed left to 56.
            val clampedTitleOffset = idealTitleOffset.coerceAtLeast(44.dp).coerceAtMost(maxTitleOffset.coerceAtLeast(44.dp))
            Image(
                painter = painterResource(R.drawable.activity_registration_back),
                contentDescription = "返回",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .clickable(onClick = onBack),
            )
            // Positioned by an explicit offset from the start instead of centred alignment, so the
            // clamped offset computed above decides where it sits.
            Text(
                text = pageTitle,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = clampedTitleOffset)
                    .width(titleWidth)
                    .padding(vertical = 14.dp),
                style = titleStyle,
                color = V2Text,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            Text(
                text = recordsLabel,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(onClick = onRecords)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                style = actionStyle,
                color = V2Primary,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws one tab per EventCenterCategory entry plus a filter button at the end. Tapping a tab
 * reports that category to onSelect.
 */
@Composable
internal fun EventCenterV2Categories(
    selected: EventCenterCategory,
    onSelect: (EventCenterCategory) -> Unit,
    onFilter: () -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labels = EventCenterCategory.entries.map { category ->
        density.run {
            // Each label is measured in the style its tab renders with for its own selection state,
            // floored at 40dp so very short labels still reserve a usable tap width, and then given
            // the tab's 22dp horizontal padding.
            measurer.measure(category.text, categoryStyle(selected == category).copy(fontSize = 14.sp, lineHeight = 20.sp), softWrap = false, maxLines = 1)
                .size.width.toDp().coerceAtLeast(40.dp) + 22.dp
        }
    }
    val filterWidth = density.run {
        measurer.measure("筛选", V2LabelStyle.copy(fontSize = 16.sp, lineHeight = 24.sp), softWrap = false, maxLines = 1)
            .size.width.toDp() + 35.dp
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp),
    ) {
        // Space left for the tabs after the filter button and an 8dp gap. It is kept non-negative
        // so the equal split below never yields negative widths.
        val categoriesWidth = (maxWidth - filterWidth - 8.dp).coerceAtLeast(0.dp)
        // Dp.Hairline marks the case where the measured labels fit at natural width. For example,
        // with 269dp available and labels summing to 300dp, each of the entries gets 269 divided
        // by the entry count.
        val tabWidth = if (categoriesWidth < labels.sumOf { it.value.toDouble() }.dp) {
            categoriesWidth / EventCenterCategory.entries.size
        } else {
            Dp.Hairline
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inner row is given a fixed width and even spacing only when the tabs are
            // squeezed. Otherwise it wraps its content and starts at the left.
            Row(
                modifier = Modifier.then(if (tabWidth == Dp.Hairline) Modifier else Modifier.width(categoriesWidth)),
                horizontalArrangement = if (tabWidth == Dp.Hairline) Arrangement.Start else Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EventCenterCategory.entries.forEach { category ->
                    val active = selected == category
                    Box(
                        modifier = Modifier
                            .then(if (tabWidth == Dp.Hairline) Modifier else Modifier.width(tabWidth))
                            .height(38.dp)
                            .clickable { onSelect(category) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(horizontal = 11.dp),
                        ) {
                            Text(
                                text = category.text,
                                textAlign = TextAlign.Center,
                                style = categoryStyle(active).copy(fontSize = 14.sp, lineHeight = 20.sp),
                                color = if (active) V2Text else V2Secondary,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Only the selected tab draws the 24dp by 2dp underline beneath its
                            // label.
                            if (active) {
                                Box(
                                    modifier = Modifier
                                        .padding(top = 2.dp)
                                        .size(width = 24.dp, height = 2.dp)
                                        .background(V2Primary, RoundedCornerShape(1.dp)),
                                )
                            }
                        }
                    }
                }
            }
            // Fixed to the measured filterWidth so that the space subtracted for it above matches
            // what it actually takes up.
            Row(
                modifier = Modifier
                    .width(filterWidth)
                    .height(38.dp)
                    .clickable(onClick = onFilter),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painter = painterResource(R.drawable.activity_filter), contentDescription = "筛选", modifier = Modifier.size(20.dp))
                Text("筛选", modifier = Modifier.padding(start = 2.dp), maxLines = 1, style = V2LabelStyle.copy(fontSize = 16.sp, lineHeight = 24.sp))
            }
        }
    }
}

/*
 * Chooses the layout of the event center's category area from measured widths and defines the text
 * styles for its category labels. The caller supplies each tab's width and the filter button's
 * width. The row layout is used only when their sum plus a fixed 52.dp margin fits the maximum
 * width.
 */
// Places the category tabs and the filter button in one row when they fit the
// available width, otherwise stacks them in a column.
@Composable
private fun BoxWithConstraintsScope.EventCenterV2CategoriesContent(
    tabWidths: List<Dp>,
    filterWidth: Dp,
    category: EventCenterCategory,
    onCategorySelected: (EventCenterCategory) -> Unit,
    onFilterClick: () -> Unit,
) {
    // An empty list sums to 0.dp, so only the margin and the filter width are tested.
    val totalTabWidth = tabWidths.fold(0.dp) { acc, width -> acc + width }
    // For example, tabs of 60, 70 and 80.dp with a 40.dp filter need 302.dp, so a row is used at
    // 320.dp and a column at 300.dp.
    if (totalTabWidth + 52.dp + filterWidth <= maxWidth) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the tabs take whatever width the filter button leaves.
            EventCenterV2CategoryTabs(category, onCategorySelected, Modifier.weight(1f))
            HiddenFeaturePlaceholder {
                EventCenterV2FilterButton(onFilterClick)
            }
        }
    } else {
        Column {
            // In the column the tabs fill the width and are spread evenly by SpaceBetween.
            EventCenterV2CategoryTabs(
                category,
                onCategorySelected,
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
            )
            HiddenFeaturePlaceholder(Modifier.align(Alignment.End)) {
                EventCenterV2FilterButton(onFilterClick)
            }
        }
    }
}

/**
 * Both states keep the same line height, so switching tabs does not change the row height.
 */
private fun categoryStyle(active: Boolean): TextStyle =
    V2LabelStyle.copy(
        fontSize = if (active) 20.sp else 16.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
        lineHeight = 24.sp,
    )


/*
 * Draws two parts of an event-center header: a horizontal row of category tabs and a filter
 * button, both private composables. The tab row lists every EventCenterCategory entry, tints the
 * selected one with V2Primary and marks it with an underline bar. It reports taps through onSelect
 * but holds no selection state itself, so the caller owns selected and must pass the new value
 * back in for the highlight to move. The filter button reports taps through onFilter. Both use the
 * colour constants above and a 52dp minimum touch height.
 */

@Composable
private fun EventCenterV2CategoryTabs(
    selected: EventCenterCategory,
    onSelect: (EventCenterCategory) -> Unit,
    modifier: Modifier,
    arrangement: Arrangement.Horizontal = Arrangement.spacedBy(26.dp)
) {
    // Tabs grow with the font scale so a 24sp label still fits.
    val tabHeight = maxOf(
        52.dp,
        with(LocalDensity.current) {
            // Example: at font scale 1, 24sp is 24dp, and adding 16 gives 40dp, so the 52dp floor
            // wins; if 24sp converts to 48dp, the tab grows to 64dp.
            24.sp.toDp()
        } + 16.dp
    )
    Row(
        modifier = modifier,
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tabs appear in the enum's declaration order, and tapping the tab that is already
        // selected still calls onSelect.
        EventCenterCategory.entries.forEach { tab ->
            val active = selected == tab
            Box(
                modifier = Modifier
                    .widthIn(min = 40.dp)
                    .heightIn(min = tabHeight)
                    .clickable { onSelect(tab) },
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.Text(
                    tab.text,
                    color = if (active) V2Primary else V2Text,
                    style = categoryStyle(active),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The underline bar is laid out for every tab and is only made transparent when
                // inactive, so switching tabs never shifts the text or changes a tab's size.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 2.dp)
                        .width(36.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (active) V2Primary else Color.Transparent)
                )
            }
        }
    }
}

@Composable
private fun EventCenterV2FilterButton(onFilter: () -> Unit, modifier: Modifier = Modifier) {
    // End padding is zero so the label reaches the row's trailing edge, and clickable comes before
    // padding so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clickable(onClick = onFilter)
            .padding(start = 12.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon has no content description because the text beside it labels the button.
        Image(painterResource(R.drawable.event_center_v2_filter), null, Modifier.size(19.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
        // The explicit fontSize and lineHeight override the matching values in V2LabelStyle, and
        // both are set to the same numbers.
        androidx.compose.material3.Text(
            "筛选",
            color = V2Secondary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = V2LabelStyle
        )
    }
}

/*
 * Draws one tappable recommendation card for the event center. A cover image fills the card, a
 * dark gradient is laid over its lower half, and a column of white text (time chip, title,
 * location) sits on top. The text column alone sets the card's height. The cover and gradient then
 * stretch to match it. Each text line is cut to one line with an ellipsis so a long value cannot
 * grow the card.
 */
/**
 * Worked example: at font scale 1, 66.sp converts to 66.dp, so the computed height is 66 + 54 =
 * 120.dp and the 140.dp floor wins; only larger font scales push it above 140.dp.
 */
@Composable
internal fun EventCenterRecommendation(card: EventCenterV2Card, sketch: Sketch, onClick: () -> Unit) {
    // Grows with the font scale, but never below 140.dp.
    val cardHeight = maxOf(140.dp, with(LocalDensity.current) { 66.sp.toDp() } + 54.dp)

    // Width is fixed at 148.dp, while height comes from the Column, because matchParentSize
    // children do not take part in the Box's own measurement. A null indication means taps show no
    // ripple.
    Box(
        modifier = Modifier
            .width(148.dp)
            .clip(V2Corner)
            .background(Color(0xFFD8E5EB))
            .clickable(interactionSource = null, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Sized to the Box after measurement, so the image never changes the card's size.
        EventCenterV2Cover(
            card.coverUrl,
            sketch,
            Modifier.matchParentSize(),
            R.drawable.event_center_v2_default_recommendation,
        )
        // The top 32% stays clear, then the overlay darkens toward 0.95 alpha at the bottom, so
        // the white title and location stay readable over any cover.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.32f to Color.Transparent,
                    0.68f to Color.Black.copy(alpha = 0.8f),
                    1f to Color.Black.copy(alpha = 0.95f),
                ),
            ),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 9.dp),
        ) {
            Text(
                text = card.recommendationTime,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Takes all leftover height, pushing title and location to the bottom edge, while
            // asking for at least 38.dp of gap below the time chip.
            Spacer(Modifier.weight(1f).heightIn(min = 38.dp))
            Text(
                text = card.item.title,
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(1.dp))
            Text(
                text = card.location,
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/*
 * Builds two small pieces of an event list: a one-line row of icon and text, and a cover box that
 * shows a bundled drawable and, when a URL is given, loads a remote image over it with Sketch.
 * Both are internal composables that take the caller's modifier. The cover box has no size of its
 * own, so both of its layers fill whatever size the caller's modifier gives it.
 */

@Composable
internal fun EventCenterV2Meta(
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
internal fun EventCenterV2Cover(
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
