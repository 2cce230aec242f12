/*
 * Registers the three composable destinations of the AI family creation flow: age, then gender,
 * then voice. The age screen skips the gender screen when a stored relation already gives a
 * gender. Either path reaches the voice route with a "boy" or "girl" key as its gender argument.
 * Navigation callbacks are wrapped in remember keyed on the controller, so each screen gets the
 * same lambda instances across recompositions until the controller changes.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.ui.aifamily.logic.inferredGenderOf
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAgeRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGenderOption
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGenderRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyVoiceRoute

/**
 * Age step: the only branch point in the flow, deciding from the stored relation whether the user
 * picks a gender next.
 */
private fun NavGraphBuilder.aiFamilyAgeDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_AGE,
    ) {
        val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
        AiFamilyAgeRoute(
            onBack = remember(navController) { { navController.popBackStack() } },
            onFinish = onFinish,
            onCustomerService = onCustomerService,
            onPreview = remember(navController) {
                { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl) }
            },
            onAgeSelected = remember(navController) {
                {
                    // Skip the gender screen when the relation already implies a gender.
                    val gender = AiFamilyCreationStore.loadRelation()?.let(::inferredGenderOf)
                    // Null covers both no stored relation and a relation that inferredGenderOf
                    // maps to null; either case sends the user to pick a gender. launchSingleTop
                    // stops a double tap from stacking two gender screens.
                    if (gender == null) {
                        navController.navigate("ai_family_gender") { launchSingleTop = true }
                    } else {
                        // An inferred 1 becomes "boy"; any other non-null value, such as 2,
                        // becomes "girl".
                        val genderKey = if (gender == 1) "boy" else "girl"
                        navController.navigate(AppRoutes.aiFamilyVoice(genderKey)) {
                            launchSingleTop = true
                        }
                    }
                }
            },
        )
    }
}

private fun NavGraphBuilder.aiFamilyGenderDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    // This literal route must match the literal the age step navigates to, or that navigation
    // finds no destination.
    composable(
        route = "ai_family_gender",
    ) {
        val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
        AiFamilyGenderRoute(
            onBack = remember(navController) { { navController.popBackStack() } },
            onFinish = onFinish,
            onCustomerService = onCustomerService,
            onPreview = remember(navController) {
                { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl) }
            },
            onGenderSelected = remember(navController) {
                { gender ->
                    val genderKey = if (gender == AiFamilyGenderOption.Boy) "boy" else "girl"
                    // Uses the same "boy"/"girl" keys as the age step, so the voice screen
                    // receives identical values from either path.
                    navController.navigate(AppRoutes.aiFamilyVoice(genderKey)) {
                        launchSingleTop = true
                    }
                }
            },
        )
    }
}

private fun NavGraphBuilder.aiFamilyVoiceDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_VOICE_ROUTE,
        arguments = listOf(navArgument("gender") { type = NavType.StringType }),
    ) { backStackEntry ->
            val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
            // If the gender argument is absent, orEmpty passes an empty string rather than null.
            AiFamilyVoiceRoute(
                gender = backStackEntry.arguments?.getString("gender").orEmpty(),
                onBack = remember(navController) {
                    {
                        navController.popBackStack()
                        // Makes the lambda's result Unit instead of the Boolean that popBackStack
                        // returns.
                        Unit
                    }
                },
                onFinish = onFinish,
                onCustomerService = onCustomerService,
                onPreview = remember(navController) {
                    { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl, closeVoice = true) }
                },
                onAcknowledge = remember { {} },
                onComplete = remember(navController) {
                    {
                        // Read once so the reported source and the later markLoginHome decision
                        // always agree.
                        val isLoginCreation = navController.isAiFamilyLoginCreation
                        UmengEvents.report(
                            UmengEvents.Event.AiFamilyGenerationQueued,
                            "source" to if (isLoginCreation) "login_guide" else "in_app",
                        )
                        navController.navigateHomeFromAiFamilyCreation()
                        if (isLoginCreation) {
                            // Runs only for login-guide creations, after the home navigation has
                            // been issued.
                            navController.markLoginHome("ai_family_generation_queued")
                        }
                    }
                },
            )
    }
}
