/*
 * Gson maps the family-generation reply: role id, audit and status codes, video URL, failure
 * reason and generation counters, each null when its key is absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyGenerateResponse(
    @SerializedName("role_id") val roleId: Long? = null,
    @SerializedName("audit_status") val auditStatus: Int? = null,
    val status: Int? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("fail_reason") val failReason: String? = null,
    @SerializedName("generate_times") val generateTimes: Int? = null,
    @SerializedName("remaining_times") val remainingTimes: Int? = null,
)
