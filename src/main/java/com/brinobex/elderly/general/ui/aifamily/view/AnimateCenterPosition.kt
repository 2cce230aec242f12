/*
 * Animates a float position state toward an integer index with a spring that does not bounce,
 * writing each frame's value back into the state so anything reading it follows along.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateCenterPosition(selectedIndex: Int, centerPosition: MutableFloatState) {
    animate(
        initialValue = centerPosition.floatValue,
        targetValue = selectedIndex.toFloat(),
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f)
    ) { value, _ ->
        centerPosition.floatValue = value
    }
}
