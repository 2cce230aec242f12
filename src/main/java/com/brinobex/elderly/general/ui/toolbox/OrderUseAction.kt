/*
 * Handles the result of a request to use an order. It reads the current route state, clears that
 * result in the view model, and then either launches the service or shows the error as a toast.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.content.Context
import androidx.compose.runtime.State
import com.blankj.utilcode.util.ToastUtils

private class OrderUseAction(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val stateDelegate: State<OrdersState>,
    private val openWebDelegate: State<(String, String) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        val orderToUse = stateDelegate.value.orderToUse
        val useError = stateDelegate.value.useError
        viewModel.consumeServiceResult()
        // An order to use takes precedence over an error. If both are null, the result is only
        // consumed.
        if (orderToUse != null) {
            ShopServiceLauncher.open(context, orderToUse, openWebDelegate.value, "order_list")
        } else if (useError != null) {
            ToastUtils.showShort(useError)
        }
    }
}
