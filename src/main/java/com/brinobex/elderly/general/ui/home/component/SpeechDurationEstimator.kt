/*
 * Estimates the whole seconds needed to read a text aloud. It weights counts of Chinese
 * characters, digits, English words, pauses and line breaks.
 */
package com.brinobex.elderly.general.ui.home.component

import kotlin.math.ceil

internal object SpeechDurationEstimator {
    private val englishWord = Regex("""[A-Za-z]+(?:['’-][A-Za-z]+)*""")

    fun estimateSeconds(text: String): Int {
        if (text.isBlank()) return 1

        val chineseCharacters = text.count(::isChineseCharacter)
        val digits = text.count(Char::isDigit)
        val englishWords = englishWord.findAll(text).count()
        val sentencePauses = text.count { it in "。！？!?；;" }
        val clausePauses = text.count { it in "，、,:：" }
        val lineBreaks = text.count { it == '\n' }

        val narrationSeconds =
            chineseCharacters / 4.2 +
                digits / 3.5 +
                englishWords / 2.6 +
                sentencePauses * 0.42 +
                clausePauses * 0.18 +
                lineBreaks * 0.25

        // Adds 0.35 s, rounds up and clamps to 1..600. For example, "你好，世界。" gives
        // 4/4.2+0.18+0.42+0.35≈1.90, which rounds up to 2.
        return ceil(narrationSeconds + 0.35)
            .toInt()
            .coerceIn(1, 600)
    }

    /**
     * Tests single Chars only, so characters outside the Basic Multilingual Plane are never
     * counted.
     */
    private fun isChineseCharacter(character: Char): Boolean =
        character.code in 0x3400..0x4DBF ||
            character.code in 0x4E00..0x9FFF ||
            character.code in 0xF900..0xFAFF
}
