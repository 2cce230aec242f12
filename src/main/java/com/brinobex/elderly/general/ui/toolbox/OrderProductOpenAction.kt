/*
 * Opens an order's product by id. It tries the order's own product id first and the nested
 * product's id second; if neither is present, it shows a toast.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOrderData

private class OrderProductOpenAction(
    private val order: ShopOrderData,
    private val onProductClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        (order.productId ?: order.product?.id)?.let(onProductClick) ?: run { ToastUtils.showShort("商品已下架") }
    }
}
