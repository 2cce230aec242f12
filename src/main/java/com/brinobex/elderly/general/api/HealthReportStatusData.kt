/*
 * Holds a health report's status as Gson reads it from JSON, with every field nullable and null
 * when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthReportStatusData(
    val id: Long? = null,
    val status: String? = null,
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("fail_reason")
    val failReason: String? = null,
    val progress: String? = null,
    val content: String? = null,
    val suggest: String? = null
)
