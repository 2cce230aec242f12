/*
 * What a purchase tap leads to: a shop confirmation for a product, a simulated payment, or
 * unavailable.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

sealed interface AiFamilyPurchaseAction {
    data class OpenShopConfirmation(
        val productId: Long,
    ) : AiFamilyPurchaseAction

    data object SimulateDebugPayment : AiFamilyPurchaseAction

    data object Unavailable : AiFamilyPurchaseAction
}
