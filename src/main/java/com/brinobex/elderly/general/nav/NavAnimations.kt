/*
 * Supplies four horizontal slide transitions for navigation destinations. Each runs a 300 ms tween
 * and ignores the transition scope it receives, so the motion is the same whatever the source or
 * target entry.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavBackStackEntry

object NavAnimations {
    const val ANIMATION_DURATION = 300

    /**
     * Starts one full width to the right; on a 1080 px wide screen it begins at x=1080 and slides
     * to 0.
     */
    val slideInFromRight = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
        slideInHorizontally(
            animationSpec = tween(ANIMATION_DURATION),
            initialOffsetX = { fullWidth -> fullWidth }
        )
    }

    val slideOutToLeft = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
        slideOutHorizontally(
            animationSpec = tween(ANIMATION_DURATION),
            targetOffsetX = { fullWidth -> -fullWidth }
        )
    }

    /**
     * Mirrors slideInFromRight with a negative offset, so content enters from the left edge.
     */
    val slideInFromLeft = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
        slideInHorizontally(
            animationSpec = tween(ANIMATION_DURATION),
            initialOffsetX = { fullWidth -> -fullWidth }
        )
    }

    val slideOutToRight = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
        slideOutHorizontally(
            animationSpec = tween(ANIMATION_DURATION),
            targetOffsetX = { fullWidth -> fullWidth }
        )
    }
}
