/*
 * Names the three wheel columns, each mapped to its own layout weight.
 */
package com.brinobex.elderly.general.ui.common

enum class WheelDatePickerSlot {
    Year,
    Month,
    Day,
}
