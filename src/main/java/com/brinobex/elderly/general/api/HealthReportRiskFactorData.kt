/*
 * A name and description pair for one health risk factor.
 */
package com.brinobex.elderly.general.api

data class HealthReportRiskFactorData(
    val name: String? = null,
    val description: String? = null,
)
