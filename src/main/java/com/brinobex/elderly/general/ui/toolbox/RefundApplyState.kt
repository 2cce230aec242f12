/*
 * Holds the refund application screen's state, keeping load and submit progress and their errors
 * apart.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData

/**
 * The defaults describe an idle, empty screen.
 */
data class RefundApplyState(
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val order: ShopOrderData? = null,
    val preview: ShopOrderRefundPreviewData? = null,
    val error: String? = null,
    val submitError: String? = null,
)
