/*
 * One page of orders, with the total count, page number and page size.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopOrderPageData(
    val total: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size")
    val pageSize: Int? = null,
    val items: List<ShopOrderData>? = null,
)
