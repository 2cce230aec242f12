/*
 * Renders the age screen once with fixed values and handlers that ignore events.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

// Sample content with no-op callbacks.
@Composable
internal fun AiFamilyAgeScreenSample(): Unit {
  AiFamilyAgeScreen(40, false, {}, {}, {}, {}, {})
}
