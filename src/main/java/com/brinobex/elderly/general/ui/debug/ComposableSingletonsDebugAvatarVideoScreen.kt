/*
 * Holds two fixed Compose lambdas for the avatar video screen: a label for the video URL field and
 * a play button caption. Each is created once and reused.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by the avatar video debug screen.
object ComposableSingletonsDebugAvatarVideoScreen {

    internal val videoUrlFieldLabel: @Composable () -> Unit = {
        Text("视频 URL（generate/status 返回的 video_url）")
    }

    internal val playButtonLabel: @Composable RowScope.() -> Unit = {
        Text("播放")
    }
}
