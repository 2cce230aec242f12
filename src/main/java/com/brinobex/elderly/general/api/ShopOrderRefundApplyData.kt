/*
 * Gson model pairing an order id with a status; both fields are nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopOrderRefundApplyData(
    @SerializedName("order_id") val orderId: Long? = null,
    val status: Int? = null
)
