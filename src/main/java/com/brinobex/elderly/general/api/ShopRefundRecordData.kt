/*
 * Holds one refund record that Gson fills from JSON, with SerializedName mapping snake_case keys
 * onto camelCase properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Each property is nullable and defaults to null, so a missing key leaves null; numeric status and
 * reason codes sit beside their text forms.
 */
data class ShopRefundRecordData(
    @SerializedName("refund_number") val refundNumber: String? = null,
    val status: Int? = null,
    @SerializedName("status_text") val statusText: String? = null,
    val reason: Int? = null,
    @SerializedName("reason_text") val reasonText: String? = null,
    val remark: String? = null,
    @SerializedName("refund_amount") val refundAmount: String? = null,
    @SerializedName("refund_type") val refundType: String? = null,
    @SerializedName("apply_time") val applyTime: String? = null,
    @SerializedName("audit_time") val auditTime: String? = null,
    @SerializedName("finish_time") val finishTime: String? = null
)
