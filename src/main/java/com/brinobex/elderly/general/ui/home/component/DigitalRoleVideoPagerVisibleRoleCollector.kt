/*
 * Forwards each visible-role pair unchanged to the callback the State holds when the pair is
 * emitted, so a replaced callback applies at once.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class DigitalRoleVideoPagerVisibleRoleCollector(private val currentOnVisibleRoleChanged: State<(Pair<Int, Int>) -> Unit>) :
    FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        currentOnVisibleRoleChanged.value(value)
    }
}
