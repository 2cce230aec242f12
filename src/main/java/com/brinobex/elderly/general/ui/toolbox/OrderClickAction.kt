/*
 * A click handler that passes an order's id on to a callback. An order without an id is ignored.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData

private class OrderClickAction(
    private val order: ShopOrderData,
    private val onOrderClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        order.orderId?.let(onOrderClick)
    }
}
