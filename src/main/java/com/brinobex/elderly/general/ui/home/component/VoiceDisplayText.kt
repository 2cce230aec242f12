/*
 * Pairs annotated display text with the placeholder ranges reserved inside it.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder

internal data class VoiceDisplayText(
    val text: AnnotatedString,
    val placeholders: List<AnnotatedString.Range<Placeholder>>,
)
