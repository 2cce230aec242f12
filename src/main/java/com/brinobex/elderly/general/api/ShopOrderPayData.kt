/*
 * Holds the signed payment parameters for an order, which Gson reads from lowercase JSON keys.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Because package is a Kotlin keyword, that key maps onto packageValue instead, and timestamp is
 * read as a Long.
 */
data class ShopOrderPayData(
    @SerializedName("appid")
    val appId: String? = null,
    @SerializedName("partnerid")
    val partnerId: String? = null,
    @SerializedName("prepayid")
    val prepayId: String? = null,
    @SerializedName("package")
    val packageValue: String? = null,
    @SerializedName("noncestr")
    val nonceStr: String? = null,
    @SerializedName("timestamp")
    val timeStamp: Long? = null,
    val sign: String? = null,
)
