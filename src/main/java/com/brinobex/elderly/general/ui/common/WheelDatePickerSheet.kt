/*
 * Shows a modal bottom sheet with three scrolling wheels for year, month and day, and hands the
 * chosen date to the caller on confirmation. The outer composable owns the three selected values
 * as state and derives the year, month and day lists from them. Each WheelDatePickerColumn scrolls
 * to its selected value and writes back whatever value settles in its centre row. Changing the
 * year or month rebuilds the day list, and an effect then caps the selected day to fit it.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.abs

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WheelDatePickerSheet(
    title: String,
    initialDate: LocalDate?,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    minYear: Int = 1900,
    maxYear: Int? = null,
) {
    // Remembered once, so when maxYear is null the upper year bound stays fixed for the life of
    // the sheet.
    val today = remember { LocalDate.now() }
    val endYear = maxYear ?: today.year
    // Recomputed on every recomposition, but it is only read inside remember initializers, so a
    // later change to initialDate does not reset the wheels.
    val resolvedInitialDate = resolveWheelDatePickerInitial(initialDate, today)
    val years = remember(minYear, endYear) { (minYear..endYear).toList() }
    val months = remember { (1..12).toList() }
    // minYear must not exceed endYear, or coerceIn throws; an initial year of 1850 with minYear
    // 1900 starts the wheel at 1900.
    var selectedYear by remember {
        mutableStateOf(resolvedInitialDate.year.coerceIn(minYear, endYear))
    }
    var selectedMonth by remember { mutableStateOf(resolvedInitialDate.monthValue) }
    // Uses the year and month that were already clamped above, so the starting day is valid for
    // the starting month.
    var selectedDay by remember {
        mutableStateOf(
            resolvedInitialDate.dayOfMonth.coerceIn(
                1,
                wheelDatePickerDayCount(selectedYear, selectedMonth),
            ),
        )
    }
    // Rebuilt only when the year or month changes, and its last entry is the count from
    // wheelDatePickerDayCount.
    val days = remember(selectedYear, selectedMonth) {
        (1..wheelDatePickerDayCount(selectedYear, selectedMonth)).toList()
    }

    // This only lowers the day and never raises it: if the count for the new month is 28, a
    // selected 31 becomes 28, while a selected 15 stays 15.
    LaunchedEffect(selectedYear, selectedMonth) {
        selectedDay = selectedDay.coerceAtMost(wheelDatePickerDayCount(selectedYear, selectedMonth))
    }

    // The sheet opens fully expanded and cannot be dragged, so it closes only by a back press or a
    // tap outside, and both go to onDismiss.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = false,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        dragHandle = null,
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = true,
            shouldDismissOnClickOutside = true,
        ),
    ) {
        // The 360 dp height includes the 28 dp bottom padding, which leaves 332 dp for the 64 dp
        // header and the 240 dp wheel row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .background(Color.White)
                .padding(bottom = 28.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF1E1E1E),
                    fontSize = wheelDatePickerTitleTextSize().sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp,
                )
                Text(
                    text = "确定",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 28.dp)
                        .clickable {
                            // The sheet does not call onDismiss here, so closing it after
                            // confirmation is left to the caller.
                            onConfirm(coerceWheelDatePickerDate(selectedYear, selectedMonth, selectedDay))
                        },
                    color = Color(0xFF1E1E1E),
                    fontSize = wheelDatePickerConfirmTextSize().sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp,
                )
            }

            // The row is 240 dp tall, the same as each wheel's five 48 dp rows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .padding(horizontal = 28.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                WheelDatePickerColumn(
                    values = years,
                    selected = selectedYear,
                    suffix = "年",
                    modifier = Modifier.weight(wheelDatePickerColumnWeight(WheelDatePickerSlot.Year)),
                    onSelected = { selectedYear = it },
                )
                WheelDatePickerColumn(
                    values = months,
                    selected = selectedMonth,
                    suffix = "月",
                    modifier = Modifier.weight(wheelDatePickerColumnWeight(WheelDatePickerSlot.Month)),
                    onSelected = { selectedMonth = it },
                )
                WheelDatePickerColumn(
                    values = days,
                    selected = selectedDay,
                    suffix = "日",
                    modifier = Modifier.weight(wheelDatePickerColumnWeight(WheelDatePickerSlot.Day)),
                    onSelected = { selectedDay = it },
                )
            }
        }
    }
}

/**
 * Draws one snapping wheel of values. It keeps its scroll position in step with selected in both
 * directions: outside changes scroll the list, and scrolling reports the centred value through
 * onSelected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WheelDatePickerColumn(
    values: List<Int>,
    selected: Int,
    suffix: String,
    modifier: Modifier = Modifier,
    onSelected: (Int) -> Unit,
) {
    // indexOf gives -1 when selected is absent from values, and that case falls back to the first
    // row.
    val selectedIndex = values.indexOf(selected).coerceAtLeast(0)
    // The initial index applies only when the state is first created, and the effect below handles
    // later changes.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = state)
    val itemHeight = 48.dp

    LaunchedEffect(selectedIndex, values) {
        // The check skips an animation when the list already shows the selected value in the
        // centre row.
        if (state.firstVisibleItemIndex != selectedIndex) {
            state.animateScrollToItem(selectedIndex)
        }
    }

    // Two rows of padding above the list put the first visible item in the centre row.
    LaunchedEffect(state, values) {
        // distinctUntilChanged keeps a settled position from reporting the same index twice.
        // Keying the effect on values restarts collection when the day list is replaced.
        // Only a position reached once scrolling has stopped is reported.
        snapshotFlow { state.firstVisibleItemIndex.takeUnless { state.isScrollInProgress } }
            .distinctUntilChanged()
            .collect { firstVisibleIndex ->
                firstVisibleIndex?.let { values.getOrNull(it) }?.let(onSelected)
            }
    }

    // The two padding rows above and below let even the first and last values scroll into the
    // centre row.
    LazyColumn(
        modifier = modifier.height(itemHeight * 5),
        state = state,
        contentPadding = PaddingValues(vertical = itemHeight * 2),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = flingBehavior,
    ) {
        itemsIndexed(values) { index, value ->
            val distance = abs(index - selectedIndex)
            val itemColor = if (value == selected) {
                Color(0xFFFFA81D)
            } else {
                Color(0xFFAEB3B8).copy(
                    alpha = when (distance) {
                        1 -> 0.9f
                        2 -> 0.28f
                        else -> 0.12f
                    },
                )
            }
            // Tapping a row selects it directly, which then scrolls it to the centre through the
            // effect keyed on selectedIndex.
            Text(
                text = "$value$suffix",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .clickable { onSelected(value) },
                color = itemColor,
                fontSize = wheelDatePickerTextSize(value == selected).sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = itemHeight.value.sp,
                maxLines = 1,
            )
        }
    }
}
