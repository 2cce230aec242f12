/*
 * A debug screen that plays a video from a typed address inside a rounded, fixed-ratio frame. The
 * text field edits a draft address, and the button copies its trimmed form into the submitted
 * address. Only the submitted address drives the player, so typing does not change what is
 * playing. Both values are kept across configuration changes through rememberSaveable. The back
 * label hands control to the caller's callback.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.ui.aifamily.component.AvatarLoopVideoPlayer

@Composable
fun DebugAvatarVideoScreen(onBackClick: () -> Unit) {
    // Starts with a sample video address; edits here do not reach the player until the button is
    // pressed.
    var inputUrl by rememberSaveable {
        mutableStateOf("https://videos.pexels.com/video-files/8724240/8724240-uhd_1440_2732_25fps.mp4")
    }
    // Null until the first press; while null the frame stays empty and no player is composed.
    var submittedUrl by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The back label is pinned to the start and the title is centred across the full width, so
        // the title's position does not depend on the label's width.
        Box(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "返回",
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .clickable(onClick = onBackClick)
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                color = Color(0xFF0073FF),
            )
            Text(
                text = "形象视频 fitWidth 测试",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1E1E1E),
            )
        }

        OutlinedTextField(
            value = inputUrl,
            onValueChange = { inputUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = "视频地址") },
            singleLine = true,
        )

        Button(
            onClick = { submittedUrl = inputUrl.trim().ifBlank { null } },
            modifier = Modifier.align(Alignment.End),
            enabled = inputUrl.isNotBlank(),
        ) {
            Text(text = "播放")
        }

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.76842105f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color(0xFFFFFDF8)),
        ) {
            // Composed only when an address has been submitted; a new submitted address recomposes
            // the player with that url.
            submittedUrl?.let { url ->
                AvatarLoopVideoPlayer(
                    videoUrl = url,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        // Together with the 16 dp item gap and the 16 dp bottom padding, this leaves 56 dp below
        // the frame at the end of the scroll.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
