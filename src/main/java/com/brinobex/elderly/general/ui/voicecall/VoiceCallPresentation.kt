/*
 * Bundles the label, subtitle, colour and animation flag shown for one call state.
 */
package com.brinobex.elderly.general.ui.voicecall

import androidx.compose.ui.graphics.Color

internal data class VoiceCallPresentation(
    val stateText: String,
    val subtitle: String,
    val color: Color,
    val animated: Boolean,
)
