/*
 * Yields true only while speech is running and not paused.
 */
package com.brinobex.elderly.general.ui.home

internal class SpeakingPausedCombiner {
    suspend operator fun invoke(speaking: Boolean, paused: Boolean): Boolean {
        return speaking && !paused
    }
}
