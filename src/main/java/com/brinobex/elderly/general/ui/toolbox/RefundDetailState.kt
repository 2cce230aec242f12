/*
 * Immutable snapshot of the refund detail screen: loading flag, fetched detail, and error message.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderRefundDetailData

data class RefundDetailState(
    val loading: Boolean = false,
    val detail: ShopOrderRefundDetailData? = null,
    val error: String? = null,
)
