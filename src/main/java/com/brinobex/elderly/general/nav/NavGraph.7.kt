/*
 * Registers four destinations on the graph: a refund application form, a refund detail, a QR
 * scanner and settings. The refund form reads its order id from the route and an optional JSON
 * preview from its back-stack entry's saved state. On success it opens the detail screen and drops
 * itself from the stack. Settings keeps two local flags that block repeated account-cancel
 * requests while a coroutine runs cancelAccountTask.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.gson.Gson
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData
import com.brinobex.elderly.general.ui.scan.ScanAction
import com.brinobex.elderly.general.ui.scan.ScanQrRoute
import com.brinobex.elderly.general.ui.settings.SettingsRoute
import com.brinobex.elderly.general.ui.toolbox.RefundApplyRoute
import com.brinobex.elderly.general.ui.toolbox.RefundDetailRoute
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.launch

fun NavGraphBuilder.mainNavGraph(
    navController: NavHostController,
    onScanResult: (ScanAction) -> Unit,
    ) {

    // If the orderId argument is missing, the lambda returns early and the destination renders
    // nothing.
    composable(
        route = "toolbox/refund/{orderId}",
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val orderId = entry.arguments?.getLong("orderId") ?: return@composable
        // A preview handed over by the previous screen; an unreadable one is ignored
        val prefillPreview = remember(entry) {
            // Keying remember on the entry means the JSON is parsed once per back-stack entry, not
            // on every recomposition. The result is null when the key is absent or Gson throws.
            entry.savedStateHandle.get<String>("shop_refund_preview")
                ?.let { json ->
                    runCatching { Gson().fromJson(json, ShopOrderRefundPreviewData::class.java) }.getOrNull()
                }
        }
        RefundApplyRoute(
            orderId = orderId,
            onBack = { navController.popBackStack() },
            onSuccess = { refundId ->
                navController.navigate(AppRoutes.shopRefundDetail(refundId)) {
                    // Popping up to the form's own route pattern with inclusive set removes the
                    // form and anything above it, so Back from the detail screen skips the
                    // finished form.
                    popUpTo("toolbox/refund/{orderId}") { inclusive = true }
                }
            },
            prefillPreview = prefillPreview,
        )
    }

    // The route argument is named orderId, but its value is passed on as refundId.
    composable(
        route = AppRoutes.SHOP_REFUND_DETAIL,
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val refundId = entry.arguments?.getLong("orderId") ?: return@composable
        RefundDetailRoute(
            refundId = refundId,
            onBack = { navController.popBackStack() },
            onOrderClick = { orderId ->
                navController.navigate(AppRoutes.shopOrderDetail(orderId)) {
                    // launchSingleTop keeps a second copy of the order detail from stacking if it
                    // is already on top.
                    launchSingleTop = true
                }
            },
        )
    }

    composable(
        route = AppRoutes.SCAN_QR,
    ) {
        // The scanner is popped before the action is forwarded, so any navigation the caller does
        // starts from the screen under the scanner.
        ScanQrRoute(
            onBack = { navController.popBackStack() },
            onScanResult = { action ->
                navController.popBackStack()
                onScanResult(action)
            },
        )
    }


}
