/*
 * Adapts the input-open and status states into a no-argument callback that passes both to
 * completed.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.runtime.MutableState

private class DebugTtsScreenStarted(
    private val inputOpen: MutableState<Boolean>,
    private val status: MutableState<String?>
) : () -> Unit {
    override fun invoke() { completed(inputOpen, status) }
}
