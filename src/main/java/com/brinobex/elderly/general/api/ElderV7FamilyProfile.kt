/*
 * Holds a profile parsed by Gson: relation as both a number and text, photo url, call name and
 * role, age, gender and voice id.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyProfile(
    val relation: Int? = null,
    @SerializedName("relation_text") val relationText: String? = null,
    @SerializedName("photo_url") val photoUrl: String? = null,
    @SerializedName("call_name") val callName: String? = null,
    @SerializedName("call_role") val callRole: String? = null,
    val age: Int? = null,
    val gender: Int? = null,
    @SerializedName("voice_id") val voiceId: Long? = null,
)
