/*
 * When the effect leaves composition, it reports null so the owner drops this card's stored video
 * offsets.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.runtime.DisposableEffectResult

private class TimeRecordCardOnDispose(
    private val onVideoItemOffsetsChanged: (Pair<Int, Int>?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onVideoItemOffsetsChanged(null)
    }
}
