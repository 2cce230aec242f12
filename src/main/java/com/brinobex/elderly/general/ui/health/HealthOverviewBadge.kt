/*
 * Pairs an indicator name with its status, which HealthOverview counts and combines.
 */
package com.brinobex.elderly.general.ui.health

data class HealthOverviewBadge(
    val name: String,
    val status: HealthIndicatorStatus
)
