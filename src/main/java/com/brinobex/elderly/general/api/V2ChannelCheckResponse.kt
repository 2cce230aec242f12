/*
 * Gson target for a channel-check reply; status is a string but promoterStatus an integer, both
 * kept as sent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Absent keys stay null, as every property defaults to null.
 */
data class V2ChannelCheckResponse(
    val status: String? = null,
    val message: String? = null,
    @SerializedName("channel_code") val channelCode: String? = null,
    @SerializedName("promoter_name") val promoterName: String? = null,
    @SerializedName("promoter_type") val promoterType: Int? = null,
    @SerializedName("agency_id") val agencyId: Long? = null,
    @SerializedName("promoter_status") val promoterStatus: Int? = null
)
