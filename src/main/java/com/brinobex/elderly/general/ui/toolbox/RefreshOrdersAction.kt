/*
 * A no-argument callback that asks the orders view model to refresh.
 */
package com.brinobex.elderly.general.ui.toolbox

private class RefreshOrdersAction(
    private val viewModel: OrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
