/*
 * Used as the nested activity inside ActivityRegistrationData; start_time stays an unparsed
 * string, and every field defaults to null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ActivityRegistrationSummaryData(
    val id: Int? = null,
    val name: String? = null,
    val type: String? = null,
    val address: String? = null,
    @SerializedName("start_time")
    val startTime: String? = null,
    val status: Int? = null
)
