/*
 * Abnormal indicator entry from a report; all three strings default to null.
 */
package com.brinobex.elderly.general.api

data class HealthReportAbnormalIndicatorData(
    val name: String? = null,
    val value: String? = null,
    val status: String? = null
)
