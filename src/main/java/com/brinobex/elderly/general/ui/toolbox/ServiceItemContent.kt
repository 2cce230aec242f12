/*
 * Renders one row of a lazy list of opened shop services. It turns the item at an index into a
 * service entry, and that entry reports clicks back with the same item.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.api.ShopOpenedServiceData

private class ServiceItemContent(
    private val items: List<Any?>,
    private val onServiceClick: (ShopOpenedServiceData) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The list must hold only ShopOpenedServiceData. Any other item, or null, makes this cast
        // throw.
        val item = items[index] as ShopOpenedServiceData
        // The first row (index 0) gets no divider and every later row does. A null name shows as
        // empty text.
        ServiceEntry(
            name = item.name.orEmpty(),
            icon = serviceIcon(item.type),
            iconUrl = item.iconUrl,
            showDivider = index > 0,
            modifier = Modifier.widthIn(min = 88.dp),
            onClick = { onServiceClick(item) },
        )
    }
}
