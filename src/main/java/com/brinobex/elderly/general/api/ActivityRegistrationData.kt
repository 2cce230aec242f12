/*
 * One registration record: ids, registered_at kept as a raw string, plus an optional nested
 * activity summary.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ActivityRegistrationData(
    val id: Int? = null,
    @SerializedName("activity_id")
    val activityId: Int? = null,
    @SerializedName("registered_at")
    val registeredAt: String? = null,
    val activity: ActivityRegistrationSummaryData? = null
)
