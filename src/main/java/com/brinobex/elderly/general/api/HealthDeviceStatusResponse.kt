/*
 * Device status reply; SerializedName maps device_type, and both fields stay nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthDeviceStatusResponse(
    val status: String? = null,
    @SerializedName("device_type") val deviceType: Int? = null
)
