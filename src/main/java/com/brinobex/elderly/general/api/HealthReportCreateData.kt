/*
 * Minimal reply to creating an analysis: its new id and initial status.
 */
package com.brinobex.elderly.general.api

data class HealthReportCreateData(
    val id: Long? = null,
    val status: String? = null,
)
