/*
 * Immutable UI state for the guide's product and purchase flow.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import com.brinobex.elderly.general.api.ElderV7FamilyProductResponse

data class AiFamilyGuideState(
    val familyProduct: ElderV7FamilyProductResponse? = null,
    val orderCreating: Boolean = false,
    val payLaunched: Boolean = false,
    val message: String? = null,
    val purchaseConfirmed: Boolean = false,
) {
    /**
     * True while an order is being created or payment is launched; for example, payLaunched alone
     * gives true.
     */
    val purchaseBusy: Boolean
        get() = orderCreating || payLaunched
}
