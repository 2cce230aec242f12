/*
 * Gson-mapped product record; every field is nullable and defaults to null, so missing JSON keys
 * leave it null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Prices stay strings exactly as the server sends them.
 */
data class Product(
    val description: String? = null,
    val id: Long? = null,
    val images: List<String>? = null,
    val img: String? = null,
    val name: String? = null,
    @SerializedName("original_price")
    val originalPrice: String? = null,
    val price: String? = null,
    @SerializedName("online_discount_price")
    val onlineDiscountPrice: String? = null,
    val unit: Long? = null
)
