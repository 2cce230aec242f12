/*
 * States of the hold-to-talk control, from idle through pressing and recognition to the two
 * failure outcomes.
 */
package com.brinobex.elderly.general.ui.home.component

internal sealed interface HoldToTalkState {
    data object Idle : HoldToTalkState
    // cancelPending is true while releasing the finger would cancel the recording.
    data class Pressing(val cancelPending: Boolean) : HoldToTalkState
    data object Recognizing : HoldToTalkState
    data object TooShort : HoldToTalkState
    data object NetworkError : HoldToTalkState
}
