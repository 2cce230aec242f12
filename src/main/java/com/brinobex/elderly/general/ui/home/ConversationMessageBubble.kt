/*
 * The home conversation's bubbles: the user's words on the right in a light bubble, the role's
 * replies on the left as a voice bubble that plays and pauses them, and the dots shown while the
 * role's reply is awaited.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import com.brinobex.elderly.general.ui.home.component.ModelVoiceMessageBubble
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.VoicePlaybackState

/**
 * The bubble is chosen by role. USER messages get the right-aligned text box, and every other role
 * gets the voice bubble. Only the voice bubble reports its on-screen bounds, and the latest window
 * rectangle is passed along with each playback click. It stays null until the bubble has first
 * been placed.
 */
@Composable
fun ConversationMessageBubble(
    message: ConversationMessage,
    isHistoryVisible: Boolean,
    playbackState: VoicePlaybackState,
    onMessageClick: (ConversationMessage, Rect?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bounds are keyed on message.id, so a slot reused for another message starts from null
    // instead of an old rectangle.
    var bounds by remember(message.id) { mutableStateOf<Rect?>(null) }
    if (message.role == ConversationRole.USER) {
        Row(modifier = modifier, horizontalArrangement = Arrangement.End) {
            // The 280 dp cap makes long user text wrap instead of stretching across the row.
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isHistoryVisible) Color(0xFFE8F1FF) else Color(0xE6FFFFFF))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(text = message.text, fontSize = 20.sp, color = Color(0xFF222222))
            }
        }
    } else {
        Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
            // The reply bubble takes 86% of the row. onGloballyPositioned updates the bounds on
            // every placement, so a click after scrolling reports the current position.
            ModelVoiceMessageBubble(
                messageId = message.id,
                text = message.text,
                isFinal = message.isFinal,
                playbackState = playbackState,
                onPlaybackClick = { onMessageClick(message, bounds) },
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .onGloballyPositioned { bounds = it.boundsInWindow() },
            )
        }
    }
}

/**
 * Three dots share one infinite transition, each fading between 0.3 and 1 alpha in 500 ms swings.
 */
@Composable
fun ModelResponseLoadingBubble(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "回复等待")
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE6FFFFFF))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tween delay grows by 150 ms per dot (0, 150 and 300), so the dots do not fade in
        // step.
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(500, delayMillis = index * 150), RepeatMode.Reverse),
                label = "回复等待点",
            )
            // Alpha comes before clip and background, so the whole dot fades.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(Color(0xFFFF8A3D)),
            )
        }
    }
}
