/*
 * Keeps transcript segments keyed by sequence and joins them in ascending order. An update may
 * first remove every sequence inside a replaced range.
 */
package com.brinobex.elderly.general.voice

import java.util.TreeMap

class IflytekTranscript {
    private val segments = TreeMap<Int, String>()
    val text: String
        get() = segments.values.joinToString(separator = "")

    fun update(sequence: Int, text: String, replaced: IntRange? = null) {
        replaced?.let { range -> segments.keys.filter(range::contains).forEach(segments::remove) }
        segments[sequence] = text
    }
}
