/*
 * Screen state for order detail, including a flag for a cancellation in progress.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData

data class OrderDetailState(
    val loading: Boolean = true,
    val order: ShopOrderData? = null,
    val cancelling: Boolean = false,
    val error: String? = null
)
