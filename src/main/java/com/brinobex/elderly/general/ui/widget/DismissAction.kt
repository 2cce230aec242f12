/*
 * Adapts the animated dismissal into a plain () -> Unit, binding its scope, states and callback so
 * callers only have to invoke it.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DismissAction(
    private val scope: CoroutineScope,
    private val dismissing: MutableState<Boolean>,
    private val contentVisible: MutableState<Boolean>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissWithAnimation(scope, dismissing, contentVisible, onDismiss)
    }
}
