/*
 * Buy action that passes the product's non-null id to onBuyClick; a null id does nothing.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopProductData

internal class ToolboxBuyAction(
    private val product: ShopProductData,
    private val onBuyClick: (Long) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        product.id?.let(onBuyClick)
    }
}
