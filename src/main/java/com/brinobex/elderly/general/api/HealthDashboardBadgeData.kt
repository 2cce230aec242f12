/*
 * Holds a badge's name and status, both optional strings defaulting to null.
 */
package com.brinobex.elderly.general.api

data class HealthDashboardBadgeData(
    val name: String? = null,
    val status: String? = null
)
