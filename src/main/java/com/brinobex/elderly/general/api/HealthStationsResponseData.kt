/*
 * Response body pairing optional station items with an optional butler entry.
 */
package com.brinobex.elderly.general.api

data class HealthStationsResponseData(
    val items: List<HealthStationItemData>? = null,
    val butler: HealthStationButlerData? = null
)
