/*
 * Models an order reply parsed by Gson, with its id, number, pay amount kept as a string, nested
 * PayParams and status.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyOrderResponse(
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    @SerializedName("pay_money") val payMoney: String? = null,
    @SerializedName("pay_params") val payParams: PayParams? = null,
    val status: Long? = null,
)
