/*
 * Scan reply for a device session; SerializedName maps the snake_case keys, and absent keys leave
 * fields null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthDeviceScanResponse(
    val status: String? = null,
    @SerializedName("device_type") val deviceType: Int? = null,
    @SerializedName("session_uuid") val sessionUuid: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("expires_in_minutes") val expiresInMinutes: Int? = null
)
