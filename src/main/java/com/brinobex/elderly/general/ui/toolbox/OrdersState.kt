/*
 * Immutable snapshot of the orders list: fetch flags, the loaded orders with the active filter and
 * total, and per-order cancel and use progress with their errors.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData

data class OrdersState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val orders: List<ShopOrderData> = emptyList(),
    val cancellingOrderIds: Set<Long> = emptySet(),
    val usingOrderId: Long? = null,
    val orderToUse: ShopOrderData? = null,
    val useError: String? = null,
    val error: String? = null,
    val filter: ShopOrderFilter = ShopOrderFilter.ALL,
    val total: Int? = null,
)
