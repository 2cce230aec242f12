/*
 * Gson target for a channel-binding reply, mapping snake_case keys such as channel_code onto
 * properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null when its key is absent.
 */
data class V2ChannelBindResponse(
    val bound: Boolean? = null,
    @SerializedName("channel_code") val channelCode: String? = null,
    @SerializedName("promoter_name") val promoterName: String? = null,
    @SerializedName("promoter_type") val promoterType: Int? = null,
    @SerializedName("agency_id") val agencyId: Long? = null
)
