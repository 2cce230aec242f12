/*
 * Summarizes a list of indicator badges, recomputing on every read the count of Normal badges, the
 * total and one overall status from HealthIndicatorStatus.summarize.
 */
package com.brinobex.elderly.general.ui.health

data class HealthOverview(
    val updatedAt: String,
    val badges: List<HealthOverviewBadge>
) {
    val normalCount: Int
        get() = badges.count { it.status == HealthIndicatorStatus.Normal }

    val totalCount: Int
        get() = badges.size

    val status: HealthIndicatorStatus
        get() = HealthIndicatorStatus.summarize(badges.map { it.status })
}
