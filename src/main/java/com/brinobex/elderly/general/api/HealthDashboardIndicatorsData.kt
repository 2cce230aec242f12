/*
 * Groups the dashboard's per-measure readings into one object, each an optional
 * HealthDashboardIndicatorData that Gson fills from its own JSON key.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthDashboardIndicatorsData(
    @SerializedName("blood_pressure_high")
    val bloodPressureHigh: HealthDashboardIndicatorData? = null,
    @SerializedName("blood_pressure_low")
    val bloodPressureLow: HealthDashboardIndicatorData? = null,
    @SerializedName("pulse_rate")
    val pulseRate: HealthDashboardIndicatorData? = null,
    @SerializedName("blood_oxygen")
    val bloodOxygen: HealthDashboardIndicatorData? = null,
    @SerializedName("blood_sugar")
    val bloodSugar: HealthDashboardIndicatorData? = null,
    val weight: HealthDashboardIndicatorData? = null,
    @SerializedName("blood_sugar_fasting")
    val bloodSugarFasting: HealthDashboardIndicatorData? = null,
    @SerializedName("blood_sugar_postprandial")
    val bloodSugarPostprandial: HealthDashboardIndicatorData? = null,
    @SerializedName("heart_rate")
    val heartRate: HealthDashboardIndicatorData? = null
)
