/*
 * Binds one opened shop service to a click callback, so a no-argument click handler passes that
 * same service on each time it is invoked.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOpenedServiceData

private class OpenedServiceClick(
    private val onServiceClick: (ShopOpenedServiceData) -> Unit,
    private val service: ShopOpenedServiceData,
) : () -> Unit {
    override fun invoke() {
        onServiceClick(service)
    }
}
