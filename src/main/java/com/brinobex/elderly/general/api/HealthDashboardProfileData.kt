/*
 * Nullable dashboard profile fields, each defaulting to null when absent.
 */
package com.brinobex.elderly.general.api

data class HealthDashboardProfileData(
    val name: String? = null,
    val age: Int? = null,
    val sex: String? = null,
    val height: Int? = null,
    val weight: Double? = null
)
