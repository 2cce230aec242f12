/*
 * Starts payment for one order through the payment manager, handing it the given launcher for a
 * WeChat Pay request.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.pay.ShopPaymentManager
import com.brinobex.elderly.general.pay.WeChatPayLaunchResult
import com.brinobex.elderly.general.pay.WeChatPayParams

private class OrderPayAction(
    private val order: ShopOrderData,
    private val paymentManager: ShopPaymentManager,
    private val launchPay: (WeChatPayParams) -> WeChatPayLaunchResult,
) : () -> Unit {
    override fun invoke() {
        // An order with no id never reaches the payment manager, and a short toast is shown
        // instead.
        order.orderId?.let { orderId ->
            paymentManager.payOrder(orderId, launchPay)
        } ?: run { ToastUtils.showShort("订单信息不完整") }
    }
}
