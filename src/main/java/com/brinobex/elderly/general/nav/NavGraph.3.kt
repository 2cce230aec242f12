/*
 * Supplies the bodies of destinations and callbacks for a Compose navigation graph: finishing AI
 * family creation, the AI family list and voice screens. The creation-exit
 * handlers read or reset AiFamilyCreationStore, then either go back to the AI family list or open
 * "home" while removing "ai_family_guide" and everything above it. When creation started from
 * login, the home entry is also marked with a reason string. The list screen's start actions clear
 * or restore the creation store before they open "ai_family_creation".
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.ui.aifamily.logic.restoreToCreationStore
import com.brinobex.elderly.general.ui.aifamily.logic.toAiFamilyDraftSnapshot
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyStartAction
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyVoiceRoute

// True when the AI family list is on the back stack.
fun NavGraphBuilder.mainNavGraphLambda4(controller: NavHostController): Boolean =
    runCatching { controller.getBackStackEntry("ai_family") }.isSuccess

fun mainNavGraphLambda5(onDone: () -> Unit, controller: NavHostController) {
    // onDone runs first on every path, before any navigation.
    onDone()
    if (controller.aiFamilyCreationReturnsToList()) {
        controller.returnToAiFamilyList()
    } else {
        // Captured before navigate changes the back stack.
        val fromLogin = controller.isAiFamilyLoginCreation()
        controller.navigate("home") {
            // Inclusive popUpTo removes the guide entry and everything above it, so Back from home
            // cannot re-enter the creation flow, and launchSingleTop stops a second home from
            // stacking.
            popUpTo("ai_family_guide") { inclusive = true }
            launchSingleTop = true
        }
        if (fromLogin) {
            controller.markLoginHome("ai_family_creation_exited")
        }
    }
}

fun mainNavGraphLambda6(controller: NavHostController, onNewRole: (Long?) -> Unit) {
    // Both values are read before clear() so that they survive the reset.
    val roleId = AiFamilyCreationStore.loadRoleId()
    val returnToList = controller.aiFamilyCreationReturnsToList()
    AiFamilyCreationStore.clear()
    if (returnToList) {
        controller.returnToAiFamilyList()
    } else {
        val fromLogin = controller.isAiFamilyLoginCreation()
        // roleId may be null if no role id was stored, and it is passed on as is.
        onNewRole(roleId)
        controller.navigate("home") {
            popUpTo("ai_family_guide") { inclusive = true }
            launchSingleTop = true
        }
        if (fromLogin) {
            // A different marker from the exit path tells a finished preview apart from a plain
            // exit.
            controller.markLoginHome("ai_family_preview_finished")
        }
    }
}

@Composable
fun mainNavGraphLambda9(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    // The voice screen is always opened with "boy". Creation and voice-package requests simply pop
    // back, and a generated image shows its URL in a toast.
    AiFamilyVoiceRoute(
        "boy",
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenCreation = remember(controller) { { controller.popBackStack() } },
        onOpenCustomerService = openCustomerService,
        onImageGenerated = remember { { url: String -> ToastUtils.showShort("形象已生成：$url") } },
        onOpenVip = remember { { } },
        onOpenVoicePackages = remember(controller) {
            { controller.popBackStack() }
        },
    )
}

@Composable
fun mainNavGraphLambda14(
    controller: NavHostController,
    onRoleSelected: (Long) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The customer-service launcher is obtained in composition and handed to the list screen.
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    AiFamilyRoute(
        remember(controller) { { controller.popBackStack() } },
        openCustomerService,
        remember(controller) {
            {
                // launchSingleTop keeps repeated taps from stacking duplicate web pages.
                controller.navigate(
                    WebViewRoute.create("AI 创作功能使用须知", "https://www.vendor.example/aixz.html")
                ) {
                    launchSingleTop = true
                }
            }
        },
        remember(controller) {
            { action: AiFamilyStartAction ->
                when (action) {
                    AiFamilyStartAction.StartCreationAfterPurchase -> {
                        // Purchase and quota both start a fresh creation, so earlier draft data is
                        // cleared first.
                        AiFamilyCreationStore.clear()
                        controller.navigate("ai_family_creation") { launchSingleTop = true }
                    }
                    AiFamilyStartAction.UseQuota -> {
                        AiFamilyCreationStore.clear()
                        controller.navigate("ai_family_creation") { launchSingleTop = true }
                    }
                    is AiFamilyStartAction.ContinueDraft -> {
                        // Resume only drafts that can be turned back into a snapshot.
                        val snapshot = action.item.toAiFamilyDraftSnapshot()
                        // A draft that gives no snapshot is ignored: there is no navigation and no
                        // feedback.
                        if (snapshot != null) {
                            snapshot.restoreToCreationStore()
                            controller.navigate("ai_family_creation") { launchSingleTop = true }
                        }
                    }
                }
            }
        },
        remember(onRoleSelected, controller) {
            { roleId: Long ->
                onRoleSelected(roleId)
                // Go back to an existing home entry, or open home if there is none.
                if (!controller.popBackStack("home", false)) {
                    // popBackStack("home", false) keeps home itself and returns false when home is
                    // not on the stack; only then is a new home opened.
                    controller.navigate("home") { launchSingleTop = true }
                }
            }
        },
    )
}
