/*
 * Copies each emitted speaking flag into isSpeaking of the home UI state and leaves the other
 * fields as they are.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpeakingStateCollector(
    private val model: HomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(speaking: Boolean) {
        model._uiState.update { ui ->
            ui.copy(
                isSpeaking = speaking,
            )
        }
    }
}
