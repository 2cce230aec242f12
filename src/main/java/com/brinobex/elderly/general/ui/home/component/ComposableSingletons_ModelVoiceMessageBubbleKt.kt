/*
 * Holds one composable lambda that ignores its string argument and always draws an empty spacer 52
 * dp wide and 18 dp tall.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons_ModelVoiceMessageBubbleKt {
    val playbackSpacerContent: @Composable (String) -> Unit = { it ->
        Spacer(Modifier.size(52.dp, 18.dp))
    }
}
