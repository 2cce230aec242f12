/*
 * Builds the shop order destinations for the navigation graph: the order list, the payment success
 * screen and the order detail screen. Each takes the host controller and its back stack entry and
 * turns the route's UI callbacks into navigation calls. The success and detail screens read the
 * order id from the entry arguments as a Long and compose nothing when the entry has no arguments.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.ui.toolbox.OrderDetailRoute
import com.brinobex.elderly.general.ui.toolbox.OrdersRoute
import com.brinobex.elderly.general.ui.toolbox.PaymentSuccessRoute

/**
 * Declares the order id argument as a Long, which matches the args.getLong("orderId") reads in the
 * destinations below.
 */
private fun NavArgumentBuilder.orderIdArgument() { type = NavType.LongType }

@Composable
private fun AnimatedContentScope.ordersDestination(controller: NavHostController, entry: NavBackStackEntry) {
    val onOpenApplyRefund = rememberRefundApplyClick(controller, entry)
    // Both order click and order detail callbacks navigate with launchSingleTop, so repeated taps
    // do not stack a second copy of a detail screen that is already on top.
    OrdersRoute(
        onBack = { controller.popBackStack() },
        onOrderClick = { id -> controller.navigate(AppRoutes.shopOrderDetail(id)) { launchSingleTop = true } },
        onPaymentSuccess = { detail -> showShopPaymentSuccess(controller, detail) },
        onOpenOrderDetail = { id -> controller.navigate(AppRoutes.shopOrderDetail(id)) { launchSingleTop = true } },
        onOpenProduct = { productId -> controller.navigate(AppRoutes.shopProductDetail(productId)) },
        onOpenWebLink = { title, url -> controller.navigate(WebViewRoute.create(title, url)) { launchSingleTop = true } },
        onOpenApplyRefund = onOpenApplyRefund,
        onOpenRefundDetail = { refundId -> controller.navigate(AppRoutes.shopRefundDetail(refundId)) }
    )
}

@Composable
private fun AnimatedContentScope.paymentSuccessDestination(controller: NavHostController, entry: NavBackStackEntry) {
    entry.arguments?.let { args ->
        val orderId = args.getLong("orderId")
        // The summary is optional JSON kept in the entry's saved state, and runCatching turns a
        // parse failure into null. So the screen gets either a parsed ShopOrderData or null
        // alongside the id.
        val orderSummary = entry.savedStateHandle.get<String>("shop_success_order")
            ?.let { runCatching { com.google.gson.Gson().fromJson(it, ShopOrderData::class.java) }.getOrNull() }
        // Opening full shopping pops back to the toolbox entry, keeping it, and then pushes the
        // order list. Back to toolbox just pops down to that same entry.
        PaymentSuccessRoute(
            orderId = orderId,
            order = orderSummary,
            onOpenOrderDetail = {
                controller.navigate(AppRoutes.shopOrderDetail(orderId)) {
                    // Removing the payment result entry itself means that going back from order
                    // detail skips the success screen.
                    popUpTo("toolbox/payment_result/{orderId}") { inclusive = true }
                    launchSingleTop = true
                }
            },
            onBack = { controller.popBackStack() },
            onOpenWebLink = { title, url -> controller.navigate(WebViewRoute.create(title, url)) { launchSingleTop = true } },
            onOpenFullShopping = { controller.navigate("toolbox/orders") { popUpTo("toolbox") { inclusive = false } } },
            onBackToToolbox = { controller.popBackStack("toolbox", inclusive = false) }
        )
    }
}

@Composable
private fun AnimatedContentScope.orderDetailDestination(controller: NavHostController, entry: NavBackStackEntry) {
    entry.arguments?.let { args ->
        val orderId = args.getLong("orderId")
        // This is the same refund apply handler the order list uses, built from this screen's own
        // entry.
        val onOpenApplyRefund = rememberRefundApplyClick(controller, entry)
        OrderDetailRoute(
            orderId = orderId,
            onBack = { controller.popBackStack() },
            onPaymentSuccess = { detail -> showShopPaymentSuccess(controller, detail) },
            onPayOrder = {},
            onOpenProduct = { productId -> controller.navigate(AppRoutes.shopProductDetail(productId)) },
            onOpenApplyRefund = onOpenApplyRefund,
            onOpenRefundDetail = { refundId -> controller.navigate(AppRoutes.shopRefundDetail(refundId)) }
        )
    }
}
