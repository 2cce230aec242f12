/*
 * Collects chat history for one scene and writes each emitted page into HomeViewModel's history,
 * beside the live messages.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.ElderlyChatHistoryData

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadHistoryCollector(
    private val model: HomeViewModel,
    private val sceneId: String,
) : FlowCollector<ElderlyChatHistoryData> {
    override suspend fun emit(value: ElderlyChatHistoryData) {
        val msgs = value.toConversationMessages(0)
        model.historyLoaded = true
        model.historyLoadedSceneId = sceneId
        // Replaces the history list wholesale (the live messages stay as they are), clears the
        // loading flag and records whether more history remains.
        model._uiState.update { state ->
            state.copy(
                historyMessages = msgs,
                isHistoryLoading = false,
                hasMoreHistory = value.hasMore,
            )
        }
    }
}
