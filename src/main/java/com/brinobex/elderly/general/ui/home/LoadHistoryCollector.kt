/*
 * Collects chat history for one scene and writes each emitted page into HomeViewModel's state.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.ElderlyChatHistoryData

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class LoadHistoryCollector(
    private val model: HomeViewModel,
    private val sceneId: String,
) : FlowCollector<ElderlyChatHistoryData> {
    override suspend fun emit(value: ElderlyChatHistoryData) {
        val msgs = value.toConversationMessages(0)
        model.historyLoaded = true
        model.historyLoadedSceneId = sceneId
        // Replaces the message list wholesale rather than appending, clears the loading flag and
        // records whether more history remains.
        model._uiState.update { state ->
            state.copy(
                messages = msgs,
                historyLoading = false,
                hasMoreHistory = value.hasMore,
            )
        }
    }
}
