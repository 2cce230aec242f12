/*
 * Asks the view model to open the service for an order by the order's id. An order without an id
 * shows a short toast instead.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOrderData

private class OrderServiceOpenAction(
    private val order: ShopOrderData,
    private val viewModel: OrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        order.orderId?.let(viewModel::openService) ?: run { ToastUtils.showShort("订单信息不完整") }
    }
}
