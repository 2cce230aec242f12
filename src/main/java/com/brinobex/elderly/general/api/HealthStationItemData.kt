/*
 * Holds one health station as Gson reads it, with contact details, working days, hours and map
 * coordinates, each null when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthStationItemData(
    val id: Long? = null,
    val name: String? = null,
    val img: String? = null,
    val description: String? = null,
    val address: String? = null,
    val director: String? = null,
    val phone: String? = null,
    @SerializedName("job_start_week")
    val jobStartWeek: Int? = null,
    @SerializedName("job_end_week")
    val jobEndWeek: Int? = null,
    @SerializedName("job_start_time")
    val jobStartTime: String? = null,
    @SerializedName("job_end_time")
    val jobEndTime: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
