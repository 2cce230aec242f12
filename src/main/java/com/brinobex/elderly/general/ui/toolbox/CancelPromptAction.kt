/*
 * Stores its order in a shared mutable state that holds the order awaiting cancellation. Repeated
 * clicks just write the same order again.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.api.ShopOrderData

private class CancelPromptAction(
    private val order: ShopOrderData,
    private val pendingCancelOrderDelegate: MutableState<ShopOrderData?>,
) : () -> Unit {
    override fun invoke() {
        pendingCancelOrderDelegate.value = order
    }
}
