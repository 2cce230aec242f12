/*
 * Loads one message by its numeric id and publishes the outcome through a read-only StateFlow.
 * Each load cancels the previous job and replaces the whole state. On success it marks the item
 * read locally and sends it to MessageReadResultBus so other screens can follow.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MessageDetailViewModel(
    private val dataSource: MessageDataSource = ApiMessageDataSource,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MessageDetailUiState())
    val uiState: StateFlow<MessageDetailUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null
    private var loadedMessageId: Long? = null

    fun load(messageId: String, force: Boolean = false) {
        // Ids that are not numbers, or are zero or negative (for example "abc" or "0"), fail at
        // once without a request.
        val id = messageId.toLongOrNull()?.takeIf { it > 0 } ?: run {
            _uiState.value = MessageDetailUiState(status = MessageDetailStatus.LoadFailed)
            return
        }
        // Once content is shown, a repeat load for the same id does nothing unless force is set.
        if (!force && loadedMessageId == id && _uiState.value.item != null) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = MessageDetailUiState(status = MessageDetailStatus.Loading)
            runCatching {
                val item = dataSource.readMessage(id).toMessageListItem()
                loadedMessageId = id
                val readItem = item.copy(isUnread = false)
                _uiState.value = MessageDetailUiState(status = MessageDetailStatus.Content, item = readItem)
                MessageReadResultBus.notifyRead(readItem)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                _uiState.value = MessageDetailUiState(status = MessageDetailStatus.LoadFailed)
            }
        }
    }
}
