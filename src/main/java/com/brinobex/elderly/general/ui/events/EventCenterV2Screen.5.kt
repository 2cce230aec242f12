/*
 * Draws two parts of an event-center header: a horizontal row of category tabs and a filter
 * button, both private composables. The tab row lists every EventCenterCategory entry, tints the
 * selected one with V2Primary and marks it with an underline bar. It reports taps through onSelect
 * but holds no selection state itself, so the caller owns selected and must pass the new value
 * back in for the highlight to move. The filter button reports taps through onFilter. Both use the
 * colour constants above and a 52dp minimum touch height.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

private val V2Primary = Color(0xFFFFA81D)
private val V2Text = Color(0xFF232323)
private val V2Secondary = Color(0xFF757575)
private val V2LabelStyle = TextStyle(
    fontSize = 16.sp,
    lineHeight = 24.sp
)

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
