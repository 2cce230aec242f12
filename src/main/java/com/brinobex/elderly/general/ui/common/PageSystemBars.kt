/*
 * How a page wants the system bars drawn over its edge-to-edge content, and the effect that applies
 * it to the activity's window while the page is shown, restoring the previous look when it leaves.
 * lightBottomPageSystemBars paints the navigation bar in the page background with dark icons (and,
 * when asked, dark status icons for a light top); darkVisualPageSystemBars keeps both bars clear
 * with light icons over dark visuals.
 */
package com.brinobex.elderly.general.ui.common

import android.app.Activity
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

data class PageSystemBarsStyle(
    val navigationBarColor: Int,
    val darkStatusBarIcons: Boolean,
    val darkNavigationBarIcons: Boolean,
)

fun lightBottomPageSystemBars(backgroundColor: Int, darkStatusBarIcons: Boolean = false) =
    PageSystemBarsStyle(backgroundColor, darkStatusBarIcons, darkNavigationBarIcons = true)

fun darkVisualPageSystemBars() =
    PageSystemBarsStyle(Color.TRANSPARENT, darkStatusBarIcons = false, darkNavigationBarIcons = false)

@Suppress("DEPRECATION")
@Composable
fun ApplyPageSystemBars(style: PageSystemBarsStyle) {
    val view = LocalView.current
    DisposableEffect(view, style) {
        val window = (view.context as? Activity)?.window ?: return@DisposableEffect onDispose {}
        val controller = WindowCompat.getInsetsController(window, view)
        val previous = PageSystemBarsStyle(
            window.navigationBarColor,
            controller.isAppearanceLightStatusBars,
            controller.isAppearanceLightNavigationBars,
        )
        fun apply(s: PageSystemBarsStyle) {
            window.navigationBarColor = s.navigationBarColor
            controller.isAppearanceLightStatusBars = s.darkStatusBarIcons
            controller.isAppearanceLightNavigationBars = s.darkNavigationBarIcons
        }
        apply(style)
        onDispose { apply(previous) }
    }
}
