/*
 * Connects navigation destinations to their screens. Each content function takes the host
 * controller and the current back-stack entry, reads any typed arguments from that entry, and
 * passes the screen callbacks that either pop the back stack or navigate to another route. The
 * argument-builder extensions declare the argument types, which must match the getLong and
 * getString reads done here. For example, productId must be registered as a long, or the reads in
 * the detail and confirmation screens will not find it.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.brinobex.elderly.general.ui.toolbox.ConfirmOrderRoute
import com.brinobex.elderly.general.ui.toolbox.ProductDetailRoute
import com.brinobex.elderly.general.ui.toolbox.ToolboxRoute

@Composable
fun toolboxContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The callbacks are also positional here: back, product detail, confirm order, orders, web
    // page and customer service.
    ToolboxRoute(
        { controller.popBackStack() },
        { product ->
            product.id?.let { productId ->
                controller.navigate(
                    AppRoutes.shopProductDetail(
                        productId,
                        product.onlineDiscountPrice,
                    ),
                )
            }
        },
        { productId ->
            controller.navigate(AppRoutes.shopConfirmOrder(productId))
        },
        { controller.navigate("toolbox/orders") },
        { title, url ->
            controller.navigate(WebViewRoute.create(title, url)) {
                launchSingleTop = true
            }
        },
        {
            controller.navigate("customer_service") {
                launchSingleTop = true
            }
        },
    )
}

fun NavArgumentBuilder.productDetailIdArgument() {
    type = NavType.LongType
}

fun NavArgumentBuilder.onlineDiscountPriceArgument() {
    type = NavType.StringType
    // The empty default lets a route leave out the price without failing argument parsing.
    defaultValue = ""
}

@Composable
fun productDetailContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // If the entry has no arguments bundle, the run block is skipped and nothing is composed for
    // this destination.
    entry.arguments?.run {
        // Bundle.getLong returns 0 when the key is absent, so a missing id reaches the screen as
        // 0.
        val productId = getLong("productId")
        // A blank price argument means no discount price was passed
        val onlineDiscountPrice = entry.arguments
            ?.getString("onlineDiscountPrice")
            ?.takeIf { it.isNotBlank() }
        ProductDetailRoute(
            productId,
            onlineDiscountPrice,
            { controller.popBackStack() },
            { id -> controller.navigate(AppRoutes.shopConfirmOrder(id)) },
        )
    }
}

fun NavArgumentBuilder.confirmOrderIdArgument() {
    type = NavType.LongType
}

@Composable
fun confirmOrderContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    entry.arguments?.run {
        // The confirmation screen reads productId the same way, so a missing key also reaches it
        // as 0.
        val productId = getLong("productId")
        ConfirmOrderRoute(
            productId,
            { controller.popBackStack() },
            { order -> showShopPaymentSuccess(controller, order, closeConfirmation = true) },
            { orderId ->
                controller.navigate(
                    AppRoutes.shopOrderDetail(orderId),
                ) {
                    // Remove the confirmation screen so going back skips it
                    popUpTo("toolbox/confirm/{productId}") { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}
