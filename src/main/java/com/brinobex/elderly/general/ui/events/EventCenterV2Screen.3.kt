/*
 * Renders the header bar and the category tab strip of the event centre screen as two stateless
 * composables. Both measure their labels with a text measurer before layout, then use the width
 * that BoxWithConstraints reports to decide where text goes and how wide it may be. The top bar
 * keeps its title centred unless the back button or the records link would overlap it. The tab
 * strip keeps natural tab widths when they fit, otherwise it splits the space equally. Selection
 * and all clicks go back to the caller through callbacks.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

/**
 * Accent colour shared by the records link and the active tab's underline.
 */
private val V2Primary = Color(0xFFFFA81D)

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
private fun EventCenterV2Categories(
    selected: EventCenterCategory,
    onSelect: (EventCenterCategory) -> Unit,
    onFilter: () -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labels = EventCenterCategory.entries.map { category ->
        density.run {
            // Each label is measured in the style for its own selection state and floored at 40dp,
            // so very short labels still reserve a usable tap width.
            measurer.measure(category.text, categoryStyle(selected == category), softWrap = false, maxLines = 1)
                .size.width.toDp().coerceAtLeast(40.dp)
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
                                color = if (active) V2Text else V2TextSecondary,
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
