/*
 * Holds a product detail screen's state, starting in loading with no product.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopProductData

data class ProductDetailState(
    val loading: Boolean = true,
    val product: ShopProductData? = null,
    val error: String? = null
)
