/*
 * Streams text to TTSManager in timed pieces, then ends the stream and closes the input.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.delay

private suspend fun feedStreamContent(
    content: String,
    inputOpen: MutableState<Boolean>,
    status: MutableState<String?>
) {
    // Splitting by code point keeps surrogate pairs whole, so 30 code points become pieces of 12,
    // 12 and 6.
    val chunks = content.codePoints()
        .toArray()
        .toList()
        .chunked(12)
    for (chunk in chunks) {
        // Leaving stream mode returns at once, skipping endStream and the state updates.
        if (!TTSManager.isStreamMode()) return
        TTSManager.feedStreamChunk(String(chunk.toIntArray(), 0, chunk.size))
        delay(450)
    }
    TTSManager.endStream()
    inputOpen.value = false
    status.value = "自动流式输入已结束，等待播放完成"
}
