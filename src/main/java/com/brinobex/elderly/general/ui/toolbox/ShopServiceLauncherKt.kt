/*
 * Helpers that prepare an order's service destination for ShopServiceLauncher; a null valueAdded
 * yields null, and otherwise a copy is returned.
 */
@file:JvmName("ShopServiceLauncherKt")

package com.brinobex.elderly.general.ui.toolbox

import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopValueAddedData

internal const val SHOP_SERVICE_TYPE_HEALTH_CONSULT = 3

internal fun ShopOrderData.serviceDestination(): ShopValueAddedData? =
    valueAdded?.let { service ->
        service.copy(miniProgramType = service.miniProgramType ?: miniProgramType)
    }

/**
 * Only 2 is kept; null and every other value become 0.
 */
internal fun Int?.toShopMiniProgramVersion(): Int =
    if (this == 2) 2 else 0
