/*
 * Chooses the layout of the event center's category area from measured widths and defines the text
 * styles for its category labels. The caller supplies each tab's width and the filter button's
 * width. The row layout is used only when their sum plus a fixed 52.dp margin fits the maximum
 * width.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.common.HiddenFeaturePlaceholder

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

private val V2LabelStyle =
    TextStyle(
        fontFamily = FontFamily.Default,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
    )
