/*
 * Click action for a product card that forwards the product to onProductClick only when its id is
 * non-null.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopProductData

internal class ToolboxProductClickAction(
    private val product: ShopProductData,
    private val onProductClick: (ShopProductData) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (product.id != null) {
            onProductClick(product)
        }
    }
}
