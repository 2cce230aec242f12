/*
 * Purchase-button helpers: status 1 counts as opened and uses a non-blank statusText or a default
 * label, and any other status gets the buy label.
 */
@file:JvmName("ShopProductPurchaseKt")

package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopProductData

internal val ShopProductData.isOpened: Boolean
    get() = status == 1

internal val ShopProductData.purchaseButtonText: String
    get() = if (isOpened) statusText?.takeIf { it.isNotBlank() } ?: "已开通" else "立即购买"
