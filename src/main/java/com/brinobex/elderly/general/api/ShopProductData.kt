/*
 * Holds one shop product as Gson reads it from JSON. Every field is nullable with a null default,
 * so absent keys stay null, and @SerializedName maps the snake_case keys.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopProductData(
    val id: Long? = null,
    val number: String? = null,
    val name: String? = null,
    val type: Int? = null,
    val description: String? = null,
    val img: String? = null,
    val images: List<String>? = null,
    val price: String? = null,
    @SerializedName("online_discount_price")
    val onlineDiscountPrice: String? = null,
    val unit: Int? = null,
    val content: String? = null,
    val buyers: List<String>? = null,
    @SerializedName("buyer_count")
    val buyerCount: String? = null,
    val status: Int? = null,
    @SerializedName("status_text")
    val statusText: String? = null
)
