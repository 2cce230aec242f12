/*
 * Holds a shop order preview parsed by Gson, mapping snake_case JSON keys to Kotlin properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable, so absent or null JSON keys leave them null.
 */
data class ShopOrderPreviewData(
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    val product: ShopProductData? = null,
    val num: Int? = null,
    @SerializedName("pay_money") val payMoney: String? = null,
    val status: Int? = null
)
