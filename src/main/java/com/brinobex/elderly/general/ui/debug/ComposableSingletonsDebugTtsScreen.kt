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

    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text("返回")
    }

    internal val voiceFieldLabel: @Composable () -> Unit = {
        Text("阿里 voice（系统音色或复刻音色 ID）")
    }

    internal val testTextFieldLabel: @Composable () -> Unit = {
        Text("完整测试文本")
    }

    internal val playWholeTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("一次性输入并实时播放")
    }

    /**
     * This lambda is caption text only, and nothing here enforces the 450 ms interval it names.
     */
    internal val simulateStreamingButtonLabel: @Composable RowScope.() -> Unit = {
        Text("自动模拟流式输入（每 450ms 追加）")
    }

    internal val startManualStreamingButtonLabel: @Composable RowScope.() -> Unit = {
        Text("开始手动流式输入")
    }

    internal val nextChunkFieldLabel: @Composable () -> Unit = {
        Text("下一段文本")
    }

    /**
     * The append and end captions pair with the manual streaming start button above.
     */
    internal val appendTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("追加文本")
    }

    internal val endInputButtonLabel: @Composable RowScope.() -> Unit = {
        Text("结束输入")
    }

    internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
        Text("停止")
    }

    internal val restoreBackendConfigButtonLabel: @Composable RowScope.() -> Unit = {
        Text("刷新并恢复后台配置")
    }
}
