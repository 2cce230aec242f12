/*
 * Renders the appearance screen once with fixed arguments and five handlers that ignore every
 * event.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyAppearanceState

// Sample content with a default state and no-op callbacks.
@Composable
internal fun AiFamilyAppearanceScreenSample(): Unit {
  // What the state shows comes entirely from the AiFamilyAppearanceState constructor defaults.
  AiFamilyAppearanceScreen(AiFamilyAppearanceState(), 1, {}, {}, {}, {}, {})
}
