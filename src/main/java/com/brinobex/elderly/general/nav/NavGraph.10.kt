/*
 * Wires navigation between screens. Private composables build each screen's callbacks from the
 * NavHostController and the destination's back-stack entry, and controller extensions perform
 * guarded navigations. The health report flow runs upload, then analysis progress, then detail,
 * and each step pops the previous route so Back skips it. Data for the next screen goes into that
 * screen's savedStateHandle, written right after navigate while currentBackStackEntry is the new
 * destination. Refund taps pass through an in-flight flag that is handed on to refundApplyClick.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvent
import kotlinx.coroutines.launch

private const val MyservicesTabMain = 0
private const val MyservicesTabCompleted = 1
private const val MyservicesCompletedFilterAll = 0
private const val ContactsMemberRefreshAfterMaintainKey = "contacts_member_refresh_after_maintain"

fun NavController.navigateToMyServiceDetail(orderId: String?) {
    // A null or blank id such as "  " returns without navigating.
    val normalizedOrderId = orderId?.takeUnless { it.isBlank() } ?: return
    navigate(AppRoutes.myServiceDetail(normalizedOrderId)) {
        launchSingleTop = true
    }
}

private fun NavController.navigateToProductDetail(
    route: String,
    productId: Long,
    supplierId: Long,
) {
    if (productId <= 0L) return
    navigate(route) {
        launchSingleTop = true
        // When leaving the toolbox, popUpTo keeps TOOLBOX as the entry directly below the product
        // page.
        if (currentDestination?.route == AppRoutes.TOOLBOX) {
            popUpTo(AppRoutes.TOOLBOX)
        }
    }
    // A supplierId of 0 or less is stored as null, while the productId is known to be positive
    // here.
    currentBackStackEntry?.savedStateHandle?.apply {
        set(ProductDetailRequestKey, productId)
        set(ProductDetailSupplierKey, supplierId.takeIf { it > 0L })
    }
}

private val AiFamilyListShare = WeChatAiFamilyShareEvent("YOUR_WXWORK_APP_ID", "/pages/family/index")

private val AiFamilySettingsShare = WeChatAiFamilyShareEvent("YOUR_WXWORK_APP_ID", "/pages/index/settings")

private val MemberSettingsShare = WeChatAiFamilyShareEvent("YOUR_WXWORK_APP_ID", "/pages/index/member")
