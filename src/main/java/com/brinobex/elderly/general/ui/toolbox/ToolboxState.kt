/*
 * Immutable snapshot of the toolbox screen. Loading starts true so the first frame shows progress,
 * and error stays null unless the last load failed.
 */
package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOpenedServiceData
import com.brinobex.elderly.general.api.ShopProductData
import com.brinobex.elderly.general.api.ShopProductTypeData

data class ToolboxState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val products: List<ShopProductData> = emptyList(),
    val types: List<ShopProductTypeData> = emptyList(),
    val openedServices: List<ShopOpenedServiceData> = emptyList(),
    val error: String? = null,
)
