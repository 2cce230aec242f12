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
import com.brinobex.elderly.general.ui.toolbox.RefundPreviewNoticeDialog
import kotlinx.coroutines.launch

@Composable
private fun rememberRefundApplyClick(
    controller: NavHostController,
    entry: NavBackStackEntry,
): (Long) -> Unit {
    val scope = rememberCoroutineScope()
    // Ignores further taps while a previous tap is still being handled.
    val inFlight = remember(entry) { mutableStateOf(false) }
    // A non-null title and message pair shows the notice dialog, and dismissing it resets the pair
    // to null; remember(entry) ties both states to this entry.
    var blockedNotice by remember(entry) { mutableStateOf<Pair<String, String>?>(null) }
    blockedNotice?.let { (noticeTitle, noticeMessage) ->
        RefundPreviewNoticeDialog(
            title = noticeTitle,
            message = noticeMessage,
            onDismiss = { blockedNotice = null },
        )
    }
    // A tap goes on only when no earlier tap is pending and this entry is still on top, so taps
    // made during a transition are dropped; inFlight is passed as completion and is not reset
    // here.
    return { orderId: Long ->
        if (!inFlight.value && controller.currentBackStackEntry == entry) {
            inFlight.value = true
            UmengEvents.report(UmengEvents.Event.ShopRefundEntryClick)
            scope.launch {
                refundApplyClick(
                    orderId = orderId,
                    controller = controller,
                    entry = entry,
                    onBlockedRedirectRequested = { notice -> blockedNotice = notice },
                    completion = inFlight
                )
            }
        }
    }
}

private fun NavHostController.showShopPaymentSuccess(
    order: ShopOrderData,
    dismissConfirmation: Boolean = false,
) {
    // Nothing happens for a null or non-positive orderId, for example 0, or for any status other
    // than 1.
    val orderId = order.orderId?.takeIf { it > 0L } ?: return
    if (order.status != 1) return
    navigate(AppRoutes.shopPaymentResult(orderId)) {
        launchSingleTop = true
        if (dismissConfirmation) {
            // With dismissConfirmation set, the confirm page is removed too, so Back from the
            // result skips it.
            popUpTo("toolbox/confirm/{productId}") { inclusive = true }
        }
    }
    // This runs after navigate, so the order JSON is stored on the result entry and not on the
    // caller.
    currentBackStackEntry?.savedStateHandle
        ?.set("shop_success_order", Gson().toJson(order))
}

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
