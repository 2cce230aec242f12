/*
 * Gson model of an order's refund eligibility, with canRefund, a reason, money amounts kept as
 * strings and a loosely typed usage map.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the usage values as maps, lists, strings, booleans or Double numbers.
 */
data class ShopOrderRefundPreviewData(
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    val status: Int? = null,
    @SerializedName("can_refund") val canRefund: Boolean? = null,
    val reason: String? = null,
    @SerializedName("refund_amount") val refundAmount: String? = null,
    @SerializedName("pay_money") val payMoney: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    val usage: Map<String, Any?>? = null
)
