/*
 * Keeps the text seen so far for each round and returns only the part not yet shown. A snapshot is
 * recognized when it starts with the stored text, and anything else counts as a fragment.
 */
package com.brinobex.elderly.multimodal

/**
 * text 事件可能是增量片段，也可能是当前轮次的累积快照。
 * 这里按轮次归一化成可依次展示的增量。
 */
internal class StreamingTextAccumulator {
    private val accumulatedByRound = mutableMapOf<String, String>()

    /**
     * With "Hel" stored, "Hello" returns "lo" and stores "Hello". A following "!" is not a
     * snapshot, so it is appended, stored as "Hello!", and returned as is.
     */
    fun takeDelta(roundId: String, text: String): String {
        // Empty text is ignored and never stored.
        if (text.isEmpty()) return ""
        val roundKey = roundId.ifBlank { DEFAULT_ROUND_KEY }
        val previousAccumulatedText = accumulatedByRound[roundKey].orEmpty()
        if (text == previousAccumulatedText) return ""

        return if (text.startsWith(previousAccumulatedText)) {
            accumulatedByRound[roundKey] = text
            text.removePrefix(previousAccumulatedText)
        } else {
            accumulatedByRound[roundKey] = previousAccumulatedText + text
            text
        }
    }

    fun clear(roundId: String) {
        accumulatedByRound.remove(roundId.ifBlank { DEFAULT_ROUND_KEY })
    }

    fun clear() {
        accumulatedByRound.clear()
    }

    private companion object {
        // 空 round id 落到稳定 key，保证后续仍能做快照去重。
        const val DEFAULT_ROUND_KEY = "__default_round__"
    }
}
