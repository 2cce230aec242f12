/*
 * Tracks one pointer from its first down until release or loss. It calls the start callback once,
 * reports a progress change each time the upward-slide cancel state flips, and ends with the final
 * cancel flag. The shared BooleanRef shows outside code that a started gesture is under way. The
 * State holders let the newest callbacks be read during the gesture.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.trackVoiceGesture(
    activeGestureStarted: Ref.BooleanRef,
    cancelDistancePx: Float,
    currentOnGestureStart: State<() -> Boolean>,
    currentOnGestureProgress: State<(Boolean) -> Unit>,
    currentOnGestureEnd: State<(Boolean) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val gestureStarted = currentOnGestureStart.value()
    activeGestureStarted.element = gestureStarted

    var cancelPending = false
    var pointerActive = true
    while (pointerActive) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of the event, the loop stops, but the end callback
        // still runs.
        val change = event.changes.firstOrNull { candidate -> candidate.id == down.id }
            ?: break

        // Sliding upward past the threshold marks the recording for cancellation.
        val nextCancelPending = down.position.y - change.position.y > cancelDistancePx
        // Progress fires only on a change, and never if start returned false.
        if (gestureStarted && nextCancelPending != cancelPending) {
            cancelPending = nextCancelPending
            currentOnGestureProgress.value(cancelPending)
        }

        pointerActive = change.pressed
        change.consume()
    }

    // Cleared before the end callback, so the flag is already off when the callback runs.
    activeGestureStarted.element = false
    if (gestureStarted) {
        currentOnGestureEnd.value(cancelPending)
    }
}
