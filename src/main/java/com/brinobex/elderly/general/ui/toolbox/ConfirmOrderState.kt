/*
 * Screen state for order confirmation, loading until a product or an error arrives.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopProductData

data class ConfirmOrderState(
    val loading: Boolean = true,
    val product: ShopProductData? = null,
    val error: String? = null
)
