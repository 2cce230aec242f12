/*
 * Request body serialized by Gson, with JSON key names from SerializedName, and city, lat and lng
 * left null when no location is known.
 */
package com.brinobex.elderly.general.announcement

import com.google.gson.annotations.SerializedName

data class MessageProactiveRequest(
    @SerializedName("session_id")val sessionId:String,
    @SerializedName("user_id")val userId:String,
    val message:String,
    val city:String? = null,
    @SerializedName("lat")val latitude:Double?=null,
    @SerializedName("lng")val longitude:Double?=null,
    @SerializedName("message_proactive")val proactive:MessageProactiveData
)
