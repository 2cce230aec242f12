/*
 * Models the consult entry as pending, not opened, or opened with its service data.
 */
package com.brinobex.elderly.general.ui.health

import com.brinobex.elderly.general.api.ShopOpenedServiceData

sealed interface ConsultEntry {
    object Pending : ConsultEntry

    object NotOpened : ConsultEntry

    data class Opened(
        val service: ShopOpenedServiceData,
    ) : ConsultEntry
}
