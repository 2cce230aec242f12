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

/** Ends the round: closes stream input and reports it in status. */
private fun completed(inputOpen: MutableState<Boolean>, status: MutableState<String?>) {
    inputOpen.value = false
    status.value = "本轮已结束"
}
