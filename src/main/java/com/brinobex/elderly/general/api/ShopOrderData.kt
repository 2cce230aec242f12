/*
 * Describes one shop order as Gson reads it, with the product and value-added details nested as
 * their own models.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin generates a no-argument constructor and any JSON key
 * that is absent stays null; payMoney is kept as a string.
 */
data class ShopOrderData(
    @SerializedName("order_id")
    val orderId: Long? = null,
    @SerializedName("order_number")
    val orderNumber: String? = null,
    @SerializedName("product_id")
    val productId: Long? = null,
    @SerializedName("product_name")
    val productName: String? = null,
    val img: String? = null,
    val num: Int? = null,
    @SerializedName("pay_money")
    val payMoney: String? = null,
    val status: Int? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    val product: ShopProductData? = null,
    @SerializedName("value_added")
    val valueAdded: ShopValueAddedData? = null,
    @SerializedName("mini_program_type")
    val miniProgramType: Int? = null,
    @SerializedName("entitlement_days")
    val entitlementDays: Int? = null,
    @SerializedName("entitlement_text")
    val entitlementText: String? = null,
)
