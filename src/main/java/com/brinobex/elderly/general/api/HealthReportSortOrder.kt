/*
 * Sort direction whose value holds the lowercase string for that direction.
 */
package com.brinobex.elderly.general.api

enum class HealthReportSortOrder(val value: String) {
    Ascending("asc"),
    Descending("desc"),
}
