/*
 * A click handler that hands an order's id to the refund-application callback and does nothing
 * when the id is null.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData

private class OrderRefundApplyAction(
    private val order: ShopOrderData,
    private val onRefundApply: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        order.orderId?.let(onRefundApply)
    }
}
