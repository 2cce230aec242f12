/*
 * Holds play state, position and duration as Compose state, so reading them recomposes on change.
 * The seek and toggle callbacks are plain fields, and setting them recomposes nothing.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TimeRecordVideoControllerState {
    var isPlaying by mutableStateOf(false)
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var onSeekTo: ((Long) -> Unit)? = null
    var onTogglePlayPause: (() -> Unit)? = null
}
