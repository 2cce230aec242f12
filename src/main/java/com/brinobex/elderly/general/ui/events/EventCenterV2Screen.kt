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
            onBackClick = onBackClick,
            onRegistrationRecordClick = onRegistrationRecordClick,
        )
        // weight(1f) gives this box all height left under the top bar.
        PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = onRetryClick,
            modifier = Modifier.weight(1f),
        ) {
            // Arguments are positional, so their order must match EventCenterV2Content; this is
            // the PullToRefreshBox scope.
            EventCenterV2Content(this,
                bottomPadding, listState, onBannerAlbumClick, recommendations, sketch, onItemClick, category, onCategoryClick, state, onRetryClick, cards, onItemActionClick)
        }
    }
}
