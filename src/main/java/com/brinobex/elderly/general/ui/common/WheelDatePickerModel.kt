/*
 * Pure helpers for a year, month and day wheel date picker, giving column weights, text sizes and
 * date arithmetic. The date helpers rely on LocalDate, so month lengths and leap years follow the
 * ISO calendar.
 */
package com.brinobex.elderly.general.ui.common

import java.time.LocalDate
import kotlin.ranges.coerceIn

internal const val WheelDatePickerSelectedColorArgb = 0xFFFFA81DL

internal fun wheelDatePickerColumnWeight(slot: WheelDatePickerSlot): Float =
    when (slot) {
        WheelDatePickerSlot.Year -> 1.35f
        WheelDatePickerSlot.Month -> 1f
        WheelDatePickerSlot.Day -> 1f
    }

internal fun wheelDatePickerDayCount(
    year: Int,
    month: Int,
): Int = LocalDate.of(year, month, 1).lengthOfMonth()

internal fun coerceWheelDatePickerDate(
    year: Int,
    month: Int,
    day: Int,
): LocalDate {
    // Clamps the day into the chosen month, so day 31 in month 2 of a non-leap year becomes 28
    // instead of failing. An invalid month still makes LocalDate.of throw.
    val normalizedDay = day.coerceIn(1, wheelDatePickerDayCount(year, month))
    return LocalDate.of(year, month, normalizedDay)
}

internal fun resolveWheelDatePickerInitial(
    initialDate: LocalDate?,
    fallbackDate: LocalDate,
): LocalDate = initialDate ?: fallbackDate

internal fun wheelDatePickerTextSize(selected: Boolean): Float = if (selected) 20f else 20f

internal fun wheelDatePickerTitleTextSize(): Float = 20f

internal fun wheelDatePickerConfirmTextSize(): Float = 16f
