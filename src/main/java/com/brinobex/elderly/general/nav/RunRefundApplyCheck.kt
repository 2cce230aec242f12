/*
 * Checks an order's refund eligibility before the apply screen opens, and reports each outcome to
 * analytics. Before it navigates or shows a dialog, it checks that the caller's back-stack entry
 * is still on top, so a result that arrives after the user has left is dropped. The checking flag
 * is cleared on every path.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.google.gson.Gson
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData
import com.brinobex.elderly.general.app.UmengEvents

import java.util.concurrent.CancellationException

/**
 * 申请退款前校验：先获取退款预览，可退款时进入申请页并传递预览数据。
 * 不可退款或预览加载失败时弹窗提示，不进入申请页。
 */
internal suspend fun runRefundApplyCheck(
    orderId: Long,
    navController: NavHostController,
    entry: NavBackStackEntry,
    dialog: MutableState<Pair<String, String>?>,
    checking: MutableState<Boolean>,
) {
    try {
        // Set once the eligibility result has been reported, so a later exception from navigate or
        // Gson does not also report "failed".
        var previewReported = false
        try {
            val preview: ShopOrderRefundPreviewData = ApiService.getShopOrderRefundPreview(orderId)
            previewReported = true
            UmengEvents.report(
                UmengEvents.Event.ShopRefundEligibilityResult,
                "result" to if (preview.canRefund == true) "eligible" else "ineligible",
            )
            if (navController.currentBackStackEntry != entry) {
                return
            }
            // A null canRefund counts as not eligible, the same as false.
            if (preview.canRefund == true) {
                navController.navigate(AppRoutes.shopRefundApply(orderId)) {
                    launchSingleTop = true
                }
                // Runs after navigate, so currentBackStackEntry is the new apply screen's entry
                // and the preview JSON goes into its saved state under this key.
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "shop_refund_preview",
                    Gson().toJson(preview),
                )
                return
            }
            // A null or blank reason falls back to the default text.
            dialog.value = "暂不可退款" to (
                preview.reason?.takeIf { it.isNotBlank() }
                    ?: "当前订单暂不支持在线退款"
                )
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!previewReported) {
                UmengEvents.report(
                    UmengEvents.Event.ShopRefundEligibilityResult,
                    "result" to "failed",
                )
            }
            if (navController.currentBackStackEntry != entry) {
                return
            }
            dialog.value = "无法确认退款资格" to "退款预览加载失败，请稍后重试"
        }
    } finally {
        checking.value = false
    }
}
