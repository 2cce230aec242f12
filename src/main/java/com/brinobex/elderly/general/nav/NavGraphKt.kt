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
import com.brinobex.elderly.general.ui.voicecall.VoiceCallRoute

@Composable
fun voiceCallContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    VoiceCallRoute({ controller.popBackStack() })
}
