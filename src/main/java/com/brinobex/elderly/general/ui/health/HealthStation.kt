/*
 * Describes a health station; dialing treats a blank phone as absent, and navigation falls back
 * from coordinates to address to name.
 */
package com.brinobex.elderly.general.ui.health

data class HealthStation(
    val name: String,
    val subtitle: String,
    val businessHours: String,
    val phone: String = "",
    val butlerPhone: String = "",
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hasStation: Boolean = true
)
