/*
 * Broadcasts messages marked read so that other screens can update them, always as a copy with
 * isUnread cleared. tryEmit never suspends: with no collector, or with the single buffer slot
 * full, the item is dropped.
 */
package com.brinobex.elderly.general.ui.messages

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object MessageReadResultBus {
    private val _results = MutableSharedFlow<MessageListItem>(extraBufferCapacity = 1)
    val results: SharedFlow<MessageListItem> = _results.asSharedFlow()

    fun notifyRead(item: MessageListItem) {
        _results.tryEmit(item.copy(isUnread = false))
    }
}
