/*
 * Holds fixed Compose captions for the TTS debug screen. They cover the voice and test-text field
 * labels and the buttons for one-shot playback, simulated or manual streaming, stopping, and
 * restoring the backend configuration. Each lambda is built once in the object and reused across
 * recompositions.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by the TTS debug screen.
object ComposableSingletonsDebugTtsScreen {

    internal val `lambda$1703671727`: @Composable RowScope.() -> Unit = {
        Text("返回")
    }

    internal val `lambda$157127927`: @Composable () -> Unit = {
        Text("阿里 voice（系统音色或复刻音色 ID）")
    }

    internal val `lambda$_466785550`: @Composable () -> Unit = {
        Text("完整测试文本")
    }

    internal val `lambda$_1835855396`: @Composable RowScope.() -> Unit = {
        Text("一次性输入并实时播放")
    }

    /**
     * This lambda is caption text only, and nothing here enforces the 450 ms interval it names.
     */
    internal val `lambda$1625474309`: @Composable RowScope.() -> Unit = {
        Text("自动模拟流式输入（每 450ms 追加）")
    }

    internal val `lambda$1493150564`: @Composable RowScope.() -> Unit = {
        Text("开始手动流式输入")
    }

    internal val `lambda$_1253363557`: @Composable () -> Unit = {
        Text("下一段文本")
    }

    /**
     * The append and end captions pair with the manual streaming start button above.
     */
    internal val `lambda$1207833121`: @Composable RowScope.() -> Unit = {
        Text("追加文本")
    }

    internal val `lambda$_1073385654`: @Composable RowScope.() -> Unit = {
        Text("结束输入")
    }

    internal val `lambda$_1205709399`: @Composable RowScope.() -> Unit = {
        Text("停止")
    }

    internal val `lambda$_2091343718`: @Composable RowScope.() -> Unit = {
        Text("刷新并恢复后台配置")
    }
}
