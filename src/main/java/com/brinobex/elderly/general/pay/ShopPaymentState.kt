/*
 * Snapshot of one shop payment: its phase, a completed order, an order left unfinished, and an
 * optional message.
 */
package com.brinobex.elderly.general.pay

import com.brinobex.elderly.general.api.ShopOrderData

data class ShopPaymentState(
    val phase: ShopPaymentPhase = ShopPaymentPhase.Idle,
    val successOrder: ShopOrderData? = null,
    val unfinishedOrderId: Long? = null,
    val message: String? = null
) {
    /**
     * A state with phase Idle and unfinishedOrderId 5 still counts as busy; only an all-clear
     * state is not busy.
     */
    val busy: Boolean
        get() = phase != ShopPaymentPhase.Idle ||
            successOrder != null ||
            unfinishedOrderId != null
}
