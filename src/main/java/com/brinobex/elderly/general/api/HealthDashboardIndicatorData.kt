/*
 * Carries one indicator's value, label, unit and status as optional strings.
 */
package com.brinobex.elderly.general.api

data class HealthDashboardIndicatorData(
    val value: String? = null,
    val label: String? = null,
    val unit: String? = null,
    val status: String? = null
)
