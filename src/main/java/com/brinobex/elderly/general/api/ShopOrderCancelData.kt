/*
 * Gson-mapped cancel result holding an order id and its status code.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopOrderCancelData(
    @SerializedName("order_id")
    val orderId: Long? = null,
    val status: Int? = null,
)
