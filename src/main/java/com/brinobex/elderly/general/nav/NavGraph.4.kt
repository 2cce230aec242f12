/*
 * Registers the guide, creation, appearance, customer-service, name and companion destinations of
 * the AI family flow, each turning screen callbacks into NavHostController navigation. A
 * login-flow flag in the saved state travels from the guide entry to the creation entry: the guide
 * reads it before leaving, and the creation screen clears it once a logged-in user arrives. From
 * creation the path runs to appearance (carrying an Int relation), then name, then companion, then
 * age, each step with launchSingleTop so repeated taps do not stack duplicates.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAppearanceRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCompanionRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCreationRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCustomerServiceScreen
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGuideRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyNameRoute

// Destination builders for the AI family screens.
private fun NavGraphBuilder.aiFamilyGuideDestination(
    navController: NavHostController,
) {
    // Each callback is remembered per back-stack entry and controller, so the guide screen gets
    // stable lambdas across recompositions.
    composable("ai_family_guide") { entry ->
        val skipToHome = remember(entry, navController) {
            {
                // The flag is read before navigating, because popUpTo with inclusive removes this
                // guide entry from the back stack. A missing or non-Boolean value compares unequal
                // to true and counts as not from login.
                val fromLoginFlow = entry.savedStateHandle
                    .get<Any>(AiFamilyLoginFlowKey) == true
                navController.navigate("home") {
                    popUpTo("ai_family_guide") { inclusive = true }
                    launchSingleTop = true
                }
                // markLoginHome is called only when the flag was set, after home is already on the
                // stack.
                if (fromLoginFlow) {
                    navController.markLoginHome("ai_family_guide_skipped")
                }
            }
        }
        val startCreation = remember(entry, navController) {
            {
                val fromLoginFlow = entry.savedStateHandle
                    .get<Any>(AiFamilyLoginFlowKey) == true
                // The creation store is cleared on every start, before the creation screen is
                // reached.
                AiFamilyCreationStore.clear()
                navController.navigate("ai_family_creation") {
                    popUpTo("ai_family_guide") { inclusive = true }
                    launchSingleTop = true
                }
                // Carry the login-flow marker over to the creation entry.
                if (fromLoginFlow) {
                    // After navigate returns, the current entry is the new creation entry, so the
                    // flag lands there for the creation destination's effect to find.
                    navController.currentBackStackEntry?.savedStateHandle?.set(AiFamilyLoginFlowKey, true)
                }
            }
        }
        // Keyed only on the controller because this callback never reads the entry's saved state.
        val showNotice = remember(navController) {
            {
                navController.navigate(
                    WebViewRoute.create(
                        title = "AI 创作功能使用须知",
                        url = "https://www.elder-app.example/aixz.html",
                    ),
                ) { launchSingleTop = true }
                // The explicit Unit fixes the lambda's type as () -> Unit.
                Unit
            }
        }
        AiFamilyGuideRoute(
            onSkip = skipToHome,
            onStart = startCreation,
            onShowNotice = showNotice,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCreationDestination(
    navController: NavHostController,
    isLoggedIn: () -> Boolean,
    openLogin: () -> Unit,
) {
    composable("ai_family_creation") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        // isLoggedIn is read on each composition, and the same value is passed to the screen.
        val loggedIn = isLoggedIn()
        // Keyed on Unit, so this runs once when the destination enters composition, using the
        // loggedIn value from that first pass.
        LaunchedEffect(Unit) {
            if (loggedIn) {
                val entry = navController.getBackStackEntry("ai_family_creation")
                if (entry.savedStateHandle.get<Boolean>(AiFamilyLoginFlowKey) == true) {
                    // Resetting the flag to false means markLoginHome fires only once for this
                    // entry, even if the effect runs again later.
                    entry.savedStateHandle[AiFamilyLoginFlowKey] = false
                    navController.markLoginHome("ai_family_creation")
                }
            }
        }
        // popBackStack returns a Boolean. Ending with Unit makes the callback a () -> Unit.
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The screen passes a relation and a String. Only the relation goes into the appearance
        // route; the String is dropped.
        val continueToAppearance = remember(navController) {
            { relation: Int, _: String ->
                navController.navigate(AppRoutes.aiFamilyAppearance(relation)) {
                    launchSingleTop = true
                }
            }
        }
        AiFamilyCreationRoute(
            isLoggedIn = loggedIn,
            onBack = back,
            onLoginRequired = openLogin,
            onCustomerService = openCustomerService,
            onContinue = continueToAppearance,
        )
    }
}

/**
 * Shared argument spec: relation is an Int and defaults to 1 when the route omits it.
 */
private fun NavArgumentBuilder.relationArgument() {
    type = NavType.IntType
    defaultValue = 1
}

private fun NavGraphBuilder.aiFamilyAppearanceDestination(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    composable(
        route = AppRoutes.AiFamilyAppearance,
        arguments = listOf(navArgument("relation") { relationArgument() }),
    ) { entry ->
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        // Falls back to 1, the declared default, when the entry has no arguments bundle.
        val relation = entry.arguments?.getInt("relation") ?: 1
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The sample action opens the customer-service destination, not an external page.
        val viewSample = remember(navController) {
            {
                navController.navigate("ai_family_customer_service") {
                    launchSingleTop = true
                }
            }
        }
        val continueToName = remember(navController) {
            {
                navController.navigate("ai_family_name") {
                    launchSingleTop = true
                }
            }
        }
        AiFamilyAppearanceRoute(
            relation = relation,
            onBack = back,
            onViewSample = viewSample,
            onLoginRequired = openLogin,
            onCustomerService = openCustomerService,
            onContinue = continueToName,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCustomerServiceDestination(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    composable("ai_family_customer_service") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        AiFamilyCustomerServiceScreen(
            onBack = back,
            onLoginRequired = openLogin,
            onCustomerService = openCustomerService,
        )
    }
}

private fun NavGraphBuilder.aiFamilyNameDestination(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    composable("ai_family_name") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The String the name screen hands over is ignored. Only navigation to companion happens
        // here.
        val continueToCompanion = remember(navController) {
            { _: String ->
                navController.navigate("ai_family_companion") {
                    launchSingleTop = true
                }
                Unit
            }
        }
        AiFamilyNameRoute(
            onBack = back,
            onLoginRequired = openLogin,
            onCustomerService = openCustomerService,
            onContinue = continueToCompanion,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCompanionDestination(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    composable("ai_family_companion") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // As with the name step, the String from the companion screen is discarded, and the flow
        // moves on to the age route.
        val continueToAge = remember(navController) {
            { _: String ->
                navController.navigate("ai_family_age") {
                    launchSingleTop = true
                }
                Unit
            }
        }
        AiFamilyCompanionRoute(
            onBack = back,
            onLoginRequired = openLogin,
            onCustomerService = openCustomerService,
            onContinue = continueToAge,
        )
    }
}

/**
 * Saved-state key shared by the guide and creation destinations for the login-flow marker.
 */
private val AiFamilyLoginFlowKey = "umeng_ai_family_login_flow"
