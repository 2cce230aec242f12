/*
 * Two playback states only; there is no stopped or idle value.
 */
package com.brinobex.elderly.general.ui.messages

enum class MessageActionState {
    Playing,
    Paused,
}
