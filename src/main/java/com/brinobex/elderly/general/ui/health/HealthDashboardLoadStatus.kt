/*
 * Tracks which phase the dashboard load is in.
 */
package com.brinobex.elderly.general.ui.health

enum class HealthDashboardLoadStatus {
    Loading,
    Content,
    Failed,
    ;

    /**
     * False only for Loading, so Failed still shows the dashboard.
     */
    val showsDashboard: Boolean
        get() = this != Loading
}
