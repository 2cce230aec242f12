/*
 * Holds a generation-status reply parsed by Gson: role id, status, a video url or failure reason,
 * and generation counts used and left.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from the JSON stay null.
 */
data class ElderV7FamilyGenerateStatusResponse(
    @SerializedName("role_id") val roleId: Long? = null,
    val status: Int? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("fail_reason") val failReason: String? = null,
    @SerializedName("generate_times") val generateTimes: Int? = null,
    @SerializedName("remaining_times") val remainingTimes: Int? = null,
    @SerializedName("photo_state") val photoState: String? = null,
)
