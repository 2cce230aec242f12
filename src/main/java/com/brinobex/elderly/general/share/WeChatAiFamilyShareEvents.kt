/*
 * Holds the latest family share outcome as a state flow, which is null until the first notify.
 */
package com.brinobex.elderly.general.share

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object WeChatAiFamilyShareEvents {
    private val _event = MutableStateFlow<WeChatAiFamilyShareEvent?>(null)
    val event = _event.asStateFlow()

    fun notify(outcome: WeChatAiFamilyShareOutcome) {
        // The version counts up from 1, so an outcome equal to the last one still makes StateFlow
        // emit.
        _event.value = WeChatAiFamilyShareEvent(
            version = (_event.value?.version ?: 0L) + 1L,
            outcome = outcome
        )
    }
}
