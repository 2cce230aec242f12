/*
 * Supplies the bodies of destinations and callbacks for a Compose navigation graph: finishing AI
 * family creation, the AI family list and voice screens, and two debug screens. The creation-exit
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
import androidx.navigation.NavHostController
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyVoiceRoute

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
        onBackClick = remember(controller) { { controller.popBackStack(); Unit } },
        onCloseClick = remember(controller) { { controller.popBackStack(); Unit } },
        onContactClick = openCustomerService,
        onAvatarReady = remember { { url: String -> ToastUtils.showShort("形象已生成：$url") } },
        onRecordFinished = remember { { } },
        onGenerateQueuedConfirmed = remember(controller) {
            { controller.popBackStack(); Unit }
        },
    )
}
