/*
 * Holds one health report analysis as parsed by Gson, with snake_case JSON keys mapped through
 * SerializedName. Every property is nullable and defaults to null, so a key missing from the
 * response leaves that property null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The three JsonElement properties stay raw Gson trees, so readers must check whether each is an
 * array, object or primitive.
 */
data class HealthReportAnalysisData(
    val id: Long? = null,
    val status: String? = null,
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("fail_reason")
    val failReason: String? = null,
    val progress: String? = null,
    val content: String? = null,
    val suggest: String? = null,
    @SerializedName("audio_url")
    val audioUrl: String? = null,
    val images: List<String>? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    val analysis: HealthReportStructuredAnalysisData? = null,
    @SerializedName("risk_factors")
    val riskFactors: JsonElement? = null,
    @SerializedName("abnormal_indicators")
    val abnormalIndicators: JsonElement? = null,
    val suggestions: JsonElement? = null,
)
