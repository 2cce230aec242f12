/*
 * Renders the avatar screen once with a fixed argument and five handlers that ignore every event.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

// Sample content with an empty avatar and no-op callbacks.
@Composable
internal fun AiFamilyAvatarScreenSample(): Unit {
  AiFamilyAvatarScreen("", {}, {}, {}, {}, {})
}
