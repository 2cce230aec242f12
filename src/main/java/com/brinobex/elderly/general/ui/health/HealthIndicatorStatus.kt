/*
 * Maps API status text to statuses that carry label resources, and reduces a list of indicator
 * statuses to one summary.
 */
package com.brinobex.elderly.general.ui.health

import com.brinobex.elderly.general.R

enum class HealthIndicatorStatus(val labelRes: Int) {
    Normal(R.string.health_dashboard_status_normal),
    Abnormal(R.string.health_dashboard_status_abnormal),
    NoData(R.string.health_dashboard_status_no_data),
    ;

    companion object {
        fun fromApi(status: String?): HealthIndicatorStatus {
            // Surrounding whitespace is trimmed first; null or any other text gives NoData.
            return when (status?.trim()) {
                "正常" -> Normal
                "异常" -> Abnormal
                else -> NoData
            }
        }

        fun summarize(statuses: List<HealthIndicatorStatus>): HealthIndicatorStatus {
            // Abnormal outranks Normal, so [Normal, Abnormal] gives Abnormal; an empty list gives
            // NoData.
            return when {
                Abnormal in statuses -> Abnormal
                Normal in statuses -> Normal
                else -> NoData
            }
        }
    }
}
