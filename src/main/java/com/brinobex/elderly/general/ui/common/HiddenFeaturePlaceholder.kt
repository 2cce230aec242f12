/*
 * Composes the content and keeps the space it measures to, but never draws it and hides it from
 * accessibility. The layout around it therefore stays where it would be if the content were shown.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
fun HiddenFeaturePlaceholder(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            // Hidden from accessibility services.
            .clearAndSetSemantics { }
            // Keeps the content's size in the layout but never places (draws) it.
            .layout { measurable, constraints ->
                measurable.measure(constraints).let { placeable ->
                    layout(placeable.width, placeable.height) {}
                }
            },
        propagateMinConstraints = true,
    ) {
        content()
    }
}
