/*
 * Holds structured report analysis parsed by Gson; risk factors, abnormal indicators and
 * suggestions stay raw JSON elements of any shape.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class HealthReportStructuredAnalysisData(
    @SerializedName("risk_factors")
    val riskFactors: JsonElement? = null,
    @SerializedName("abnormal_indicators")
    val abnormalIndicators: JsonElement? = null,
    val suggestions: JsonElement? = null,
    val content: String? = null,
    val suggest: String? = null
)
