/*
 * Chooses the purchase step: a positive product id opens shop confirmation, otherwise debug builds
 * simulate payment and others get Unavailable.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

/**
 * At zero this id fails the positive check in resolveAiFamilyPurchaseAction, so it routes to the
 * debug or unavailable branch.
 */
internal const val AI_FAMILY_BACKEND_PRODUCT_ID = 0L

internal fun resolveAiFamilyPurchaseAction(
    productId: Long,
    isDebugBuild: Boolean,
): AiFamilyPurchaseAction {
    return when {
        productId > 0L -> AiFamilyPurchaseAction.OpenShopConfirmation(productId)
        isDebugBuild -> AiFamilyPurchaseAction.SimulateDebugPayment
        else -> AiFamilyPurchaseAction.Unavailable
    }
}
