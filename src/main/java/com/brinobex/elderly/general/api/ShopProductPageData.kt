/*
 * Carries one page of product items, its paging numbers and the product type list.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopProductPageData(
    val total: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size")
    val pageSize: Int? = null,
    val types: List<ShopProductTypeData>? = null,
    val items: List<ShopProductData>? = null
)
