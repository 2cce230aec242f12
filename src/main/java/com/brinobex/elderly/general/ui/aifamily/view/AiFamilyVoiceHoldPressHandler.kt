/*
 * Fires the start callback on press, then suspends until the press ends and fires the end
 * callback.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

//按住说话：按下时开始，通过 `tryAwaitRelease()` 等待松开或取消后结束。
class AiFamilyVoiceHoldPressHandler(
    private val onHoldStart: () -> Unit,
    private val onHoldEnd: () -> Unit
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        onHoldStart()
        // The release-or-cancel result is ignored, so onHoldEnd runs either way.
        scope.tryAwaitRelease()
        onHoldEnd()
    }
}
