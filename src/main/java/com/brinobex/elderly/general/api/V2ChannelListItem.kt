/*
 * Holds one channel entry decoded from JSON, with SerializedName mapping the snake_case keys onto
 * these properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so keys missing from the JSON stay null.
 */
data class V2ChannelListItem(
    val id: Long? = null,
    @SerializedName("channel_code")
    val channelCode: String? = null,
    @SerializedName("promoter_name")
    val promoterName: String? = null,
    @SerializedName("promoter_type")
    val promoterType: Int? = null,
    @SerializedName("agency_id")
    val agencyId: Long? = null,
    val status: Int? = null
)
