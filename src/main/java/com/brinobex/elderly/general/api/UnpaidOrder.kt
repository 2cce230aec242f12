/*
 * Describes an unpaid order parsed by Gson from snake_case keys; the amount stays a string as
 * sent, and any missing key leaves its property null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class UnpaidOrder(
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    @SerializedName("pay_money") val payMoney: String? = null
)
