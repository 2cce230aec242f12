/*
 * The 听一听 button of the activity and match detail screens. It reads the given text aloud with
 * TTSManager and, while that same text is being spoken, pauses and resumes it
 * (resolveDetailPlaybackAction decides which). With no text it draws nothing.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.voice.TTSManager

@Composable
internal fun DetailListenButton(playbackText: String, modifier: Modifier = Modifier) {
    val isSpeaking by TTSManager.speakingState.collectAsState()
    val isPaused by TTSManager.pausedState.collectAsState()
    // The text this screen last started, so another screen's speech is not paused from here.
    var activePlaybackText by remember { mutableStateOf<String?>(null) }
    val action = resolveDetailPlaybackAction(playbackText, activePlaybackText, isSpeaking, isPaused)
    if (action == DetailPlaybackAction.NoContent) return
    Button(
        onClick = {
            when (action) {
                DetailPlaybackAction.Start -> {
                    if (TTSManager.speak(playbackText, interruptIfSpeaking = true)) {
                        activePlaybackText = playbackText
                    }
                }
                DetailPlaybackAction.Pause -> TTSManager.pausePlayback()
                DetailPlaybackAction.Resume -> TTSManager.resumePlayback()
                DetailPlaybackAction.NoContent -> Unit
            }
        },
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1D9), contentColor = Color(0xFF1E1E1E)),
    ) {
        Text(
            text = when (action) {
                DetailPlaybackAction.Pause -> "暂停朗读"
                DetailPlaybackAction.Resume -> "继续朗读"
                else -> "听一听"
            },
            fontSize = 17.sp,
        )
    }
}
