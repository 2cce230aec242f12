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

    composable(
        route = AppRoutes.SETTINGS,
    ) {
        // This scope is tied to the composition, so cancelAccountTask coroutines are cancelled
        // when this destination leaves composition.
        val scope = rememberCoroutineScope()
        // Together with isAccountCancelling, this blocks a second cancel request while one is
        // running or after one has succeeded.
        var isAccountCancelled by remember { mutableStateOf(false) }
        var isAccountCancelling by remember { mutableStateOf(false) }
        // Both strings are resolved here during composition because stringResource cannot be
        // called inside the launched coroutine.
        val accountCancelSuccessMsg = stringResource(R.string.settings_cancel_account_success)
        val accountCancelFailedMsg = stringResource(R.string.settings_cancel_account_failed)
        SettingsRoute(
            onBack = { navController.popBackStack() },
            onCancelAccount = {
                if (isAccountCancelled || isAccountCancelling) return@SettingsRoute
                TTSManager.cancel()
                isAccountCancelling = true
                scope.launch {
                    // The flags are passed as lambdas, not values, so the task reads their current
                    // state after it has been launched.
                    cancelAccountTask(
                        navController = navController,
                        isCancelling = { isAccountCancelling },
                        isCancelled = { isAccountCancelled },
                        onCancelled = {
                            isAccountCancelled = true
                            isAccountCancelling = false
                        },
                        onFail = {
                            isAccountCancelling = false
                        }
                    )
                }
            },
            onProfileInfo = {
                navController.navigate("profile_info")
            },
            onChannelCode = {
                navController.navigate("channel_code")
            },
            onComplaint = {
                navController.navigate("complaint") {
                    // Single-top stops repeated taps from stacking duplicate complaint screens;
                    // the same applies to customer service below.
                    launchSingleTop = true
                }
            },
            onCsCenter = {
                navController.navigate("customer_service") {
                    launchSingleTop = true
                }
            },
            onNavigateToWeb = { title, url ->
                navController.navigate(WebViewRoute.create(title, url))
            },
            onConfirmCancelAccount = {
                if (isAccountCancelling || isAccountCancelled) return@SettingsRoute
                TTSManager.cancel()
                isAccountCancelling = true
                scope.launch {
                    // Unlike onCancelAccount, this call passes the localized messages and no
                    // onCancelled, so only onFail clears the busy flag.
                    cancelAccountTask(
                        successMsg = accountCancelSuccessMsg,
                        navController = navController,
                        failMsg = accountCancelFailedMsg,
                        isCancelling = { isAccountCancelling },
                        onFail = {
                            isAccountCancelling = false
                        }
                    )
                }
            },
            isAccountCancelling = isAccountCancelling,
            onDebug = {
                navController.navigate("debug")
            },
        )
    }

}
