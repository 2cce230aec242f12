/*
 * Gson maps the JSON key activity_id to activityId; both values nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ActivityCancelData(
    val id: Int? = null,
    @SerializedName("activity_id")
    val activityId: Int? = null
)
