/*
 * Holds a station butler's name and phone, both nullable.
 */
package com.brinobex.elderly.general.api

data class HealthStationButlerData(
    val name: String? = null,
    val phone: String? = null
)
