/*
 * What an order's pay action reads: the amount still to pay, from pay_money, and whether the
 * order can start a payment (awaiting payment with an amount above zero).
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData
import java.math.BigDecimal

internal val ShopOrderData.payAmount: BigDecimal?
    get() = payMoney?.trim()?.toBigDecimalOrNull()

internal val ShopOrderData.canPayOrder: Boolean
    get() = status == ShopOrderStatus.PREVIEW && payAmount?.let { it > BigDecimal.ZERO } == true
