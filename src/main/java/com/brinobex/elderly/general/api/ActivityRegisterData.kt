/*
 * Same nullable fields and JSON keys as ActivityCancelData, defaulting to null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ActivityRegisterData(
    val id: Int? = null,
    @SerializedName("activity_id")
    val activityId: Int? = null
)
