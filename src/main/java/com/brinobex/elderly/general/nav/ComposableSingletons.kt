/*
 * Holds a prebuilt destination content lambda that shows the debug voice Lottie screen and ignores
 * the back stack entry it receives.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brinobex.elderly.general.ui.debug.DebugVoiceLottieScreen

object ComposableSingletons {

  /** Content of the debug voice Lottie screen destination. */
  object NavGraphKt {
    internal val debugVoiceLottieEntry: @Composable
    AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      DebugVoiceLottieScreen()
    }
  }
}
