/*
 * Pairs a product type number with its name, as listed under types.
 */
package com.brinobex.elderly.general.api

data class ShopProductTypeData(
    val type: Int? = null,
    val name: String? = null
)
