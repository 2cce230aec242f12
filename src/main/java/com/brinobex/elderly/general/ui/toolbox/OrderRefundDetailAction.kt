/*
 * A click handler that hands an order's id to the refund-detail callback and does nothing when the
 * id is null.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData

private class OrderRefundDetailAction(
    private val order: ShopOrderData,
    private val onRefundDetail: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        order.orderId?.let(onRefundDetail)
    }
}
