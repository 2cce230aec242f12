/*
 * Holds nutrition, exercise and monitoring advice as nullable strings.
 */
package com.brinobex.elderly.general.api

data class HealthReportSuggestionsData(
    val nutrition: String? = null,
    val exercise: String? = null,
    val monitoring: String? = null
)
