/*
 * Holds the current price text and an optional original price text.
 */
package com.brinobex.elderly.general.ui.toolbox

internal data class ShopProductDetailPriceDisplay(
    val current: String,
    val original: String?
)
