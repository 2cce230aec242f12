/*
 * While composed, lets the soft keyboard resize the window (the input screens pad for the IME and
 * bring the focused field into view); the window's earlier soft-input mode comes back on dispose.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

@Suppress("DEPRECATION")
@Composable
fun AiFamilyImeResizeEffect() {
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        val previousMode = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose {
            if (previousMode != null) window?.setSoftInputMode(previousMode)
        }
    }
}
