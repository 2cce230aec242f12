/*
 * Integer order status codes and their display labels; paid orders show as completed, and text()
 * maps null or any unlisted code to the unknown-status label.
 */
package com.brinobex.elderly.general.ui.toolbox

internal object ShopOrderStatus {
    const val PREVIEW = 0
    const val PAID = 1
    const val PAY_FAILED = 2
    const val CANCELLED = 3
    const val REFUNDING = 4
    const val REFUNDED = 5
    const val REFUND_FAILED = 6

    fun text(status: Int?) = when (status) {
        PREVIEW -> "待付款"
        PAID -> "已完成"
        PAY_FAILED -> "支付失败"
        CANCELLED -> "已取消"
        REFUNDING -> "退款中"
        REFUNDED -> "已退款"
        REFUND_FAILED -> "退款失败"
        else -> "未知状态"
    }
}
