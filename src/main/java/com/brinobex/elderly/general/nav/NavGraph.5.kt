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

private fun NavGraphBuilder.aiFamilyVoiceDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_VOICE,
        arguments = listOf(navArgument("gender") { type = NavType.StringType }),
    ) { backStackEntry ->
            val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
            // If the gender argument is absent, orEmpty passes an empty string rather than null.
            AiFamilyVoiceRoute(
                genderName = backStackEntry.arguments?.getString("gender").orEmpty(),
                onBackClick = remember(navController) {
                    {
                        navController.popBackStack()
                        // Makes the lambda's result Unit instead of the Boolean that popBackStack
                        // returns.
                        Unit
                    }
                },
                onCloseClick = onFinish,
                onContactClick = onCustomerService,
                onAvatarReady = remember(navController) {
                    { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl, closeVoice = true) }
                },
                onRecordFinished = remember { {} },
                onGenerateQueuedConfirmed = remember(navController) {
                    {
                        // Read once so the reported source and the later markLoginHome decision
                        // always agree.
                        val isLoginCreation = navController.isAiFamilyLoginCreation()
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
