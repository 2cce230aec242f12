/*
 * Debug Compose screen that lets a tester temporarily override the shared TTS configuration with a
 * chosen provider and Aliyun voice, then exercise TTSManager as one-shot speech, a simulated
 * stream or a live stream. Every test first goes through prepareSharedTts, which stops the running
 * round, writes TtsSettings.debugOverride and re-initialises TTSManager, so each round starts from
 * a cancelled state. TTSManager's speaking, playing, paused and error flows drive which buttons
 * are enabled and what the status line shows. ON_STOP cancels all work, and on dispose the
 * override captured on entry is written back.
 */
package com.brinobex.elderly.general.ui.debug

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.general.voice.TtsConfiguration
import com.brinobex.elderly.general.voice.TtsProvider
import com.brinobex.elderly.general.voice.TtsSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DebugTtsScreen(onBackClick: () -> Unit) {
    BackHandler(onBack = onBackClick)

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Captured once on first composition, so onDispose writes back the override that existed on
    // entry even after the buttons below have replaced it.
    val debugConfiguration = remember { TtsSettings.debugOverride }
    // Seeded from the effective settings; rememberSaveable keeps the provider, voice and texts
    // across configuration changes, while status and the stream flags reset.
    var selectedProvider by rememberSaveable { mutableStateOf(TtsSettings.current.provider) }
    var aliyunVoice by rememberSaveable { mutableStateOf(TtsSettings.current.aliyunVoice) }
    var sampleText by rememberSaveable {
        mutableStateOf("您好，今天过得怎么样？记得按时喝水，祝您每天都有好心情。")
    }
    var streamText by rememberSaveable { mutableStateOf("这是一段实时追加的文本。") }
    var status by remember { mutableStateOf("请选择服务商并开始测试") }
    // True only between a successful stream open and the end of input, completion or cancel; it
    // gates the append and end buttons.
    var streamInputOpen by remember { mutableStateOf(false) }
    // Kept so stopAll can cancel the simulated stream, and so the manual append and end buttons
    // stay disabled while that job is active.
    var streamJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val isSpeaking by TTSManager.speakingState.collectAsState()
    val isPlaying by TTSManager.audioPlayingState.collectAsState()
    val isPaused by TTSManager.pausedState.collectAsState()
    val ttsError by TTSManager.lastError.collectAsState()

    // The job is cancelled before TTSManager.cancel, so a pending simulated chunk or endStream
    // cannot run after the session is torn down.
    fun stopAll() {
        streamJob?.cancel()
        streamJob = null
        streamInputOpen = false
        TTSManager.cancel()
    }

    // Returns false without speaking when init fails, and callers then skip their action. A blank
    // voice field falls back to the default voice; for example, "  " trims to empty and becomes
    // longanlingxin_v3.1.
    fun prepareSharedTts(): Boolean {
        stopAll()
        // The override is rewritten before init on every round, so a provider or voice change made
        // on this screen applies from the next test.
        TtsSettings.debugOverride = TtsConfiguration(
            provider = selectedProvider,
            aliyunVoice = aliyunVoice.trim().ifEmpty { "longanlingxin_v3.1" }
        )
        val initialized = TTSManager.init(context = context)
        if (!initialized) {
            status = "初始化失败：${TTSManager.lastError.value.orEmpty()}"
        }
        return initialized
    }

    // Passed as onComplete to speak and startStream; it only closes input and updates the status,
    // and leaves the override as set.
    fun completeRound() {
        streamInputOpen = false
        status = "本轮已结束"
    }

    // Runs the same preparation and then opens a live stream. streamInputOpen mirrors the Boolean
    // from startStream, so a failed start leaves the append and end buttons disabled.
    fun openStream(): Boolean {
        if (!prepareSharedTts()) return false
        val opened = TTSManager.startStream(onComplete = ::completeRound)
        streamInputOpen = opened
        status = if (opened) "流式连接已启动，可以追加文本" else "启动失败，请检查网络和配置"
        return opened
    }

    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    // Stopping on ON_STOP ends speech when the screen is no longer visible.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                stopAll()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopAll()
            // Put back the override that was active before this screen was shown
            TtsSettings.debugOverride = debugConfiguration
        }
    }

    // Whenever the speaking flag drops (completion, error or cancel), stream input is closed so no
    // chunk can be appended to a finished session.
    LaunchedEffect(isSpeaking) {
        if (!isSpeaking) streamInputOpen = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBackClick) { Text("返回") }
        Text("语音播报测试", style = MaterialTheme.typography.headlineSmall)
        Text("阿里模型：qwen-audio-3.1-tts-flash")
        Text("服务商临时切换仅在此页有效，退出恢复后台配置。")

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TtsProvider.entries.forEach { provider ->
                FilterChip(
                    selected = selectedProvider == provider,
                    onClick = {
                        stopAll()
                        selectedProvider = provider
                        status = "已选择${if (provider == TtsProvider.ALIYUN) "阿里" else "讯飞"}，下次测试生效"
                    },
                    label = { Text(if (provider == TtsProvider.ALIYUN) "阿里云" else "科大讯飞") }
                )
            }
        }

        // The voice field and the TTS error text show only for the Aliyun provider. The field is
        // disabled while speaking, so the voice cannot change mid-round.
        if (selectedProvider == TtsProvider.ALIYUN) {
            OutlinedTextField(
                value = aliyunVoice,
                onValueChange = { aliyunVoice = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSpeaking,
                label = { Text("阿里音色") }
            )
            ttsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        Text("状态：$status\n合成/会话：$isSpeaking · 实际播放：$isPlaying · 暂停：$isPaused")

        OutlinedTextField(
            value = sampleText,
            onValueChange = { sampleText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("示例文本") }, minLines = 3
        )

        Button(
            onClick = {
                val text = sampleText
                if (prepareSharedTts()) {
                    // The status only reports whether the text was accepted; completeRound
                    // overwrites it when the round ends.
                    status = if (TTSManager.speak(text, interruptIfSpeaking = true, onComplete = { completeRound() })) {
                        "一次性文本已提交"
                    } else {
                        "提交失败，请检查文本、网络和配置"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = sampleText.isNotBlank()
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "一次性播放示例文本"
            )
        }

        Button(
            onClick = {
                val text = sampleText
                if (openStream()) {
                    // Feeds the whole sample as one chunk, waits one second, then ends the stream.
                    // While this job is active, the isActive checks below keep the manual buttons
                    // disabled.
                    streamJob = scope.launch {
                        TTSManager.feedStreamChunk(text)
                        delay(1_000)
                        TTSManager.endStream()
                        streamInputOpen = false
                        status = "示例文本已推送，等待播放完成"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = sampleText.isNotBlank()
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "模拟流式输入（延迟1秒自动结束）"
            )
        }

        HorizontalDivider()

        Button(
            onClick = { openStream() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "启动实时流"
            )
        }

        OutlinedTextField(
            value = streamText,
            onValueChange = { streamText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("追加文本") }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // A whitespace-only chunk still passes the isNotEmpty check. The status counts
            // characters, so "abc" reports 3.
            Button(
                onClick = {
                    TTSManager.feedStreamChunk(streamText)
                    status = "已追加 ${streamText.length} 字"
                },
                enabled = streamInputOpen && streamJob?.isActive != true && streamText.isNotEmpty()
            ) { Text("追加文本") }

            // Ending input only closes this side; playback goes on until the manager finishes,
            // which then triggers completeRound.
            Button(
                onClick = {
                    TTSManager.endStream()
                    streamInputOpen = false
                    status = "文本已发送完，等待播放完成"
                },
                enabled = streamInputOpen && streamJob?.isActive != true
            ) { Text("结束输入") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Reads pausedState from the manager, so the label and action follow its actual state
            // rather than a local flag.
            Button(
                onClick = { if (isPaused) TTSManager.resumePlayback() else TTSManager.pausePlayback() },
                enabled = isSpeaking
            ) { Text(if (isPaused) "继续" else "暂停") }

            // A full stop through stopAll; the override and the field values stay unchanged.
            Button(onClick = { stopAll(); status = "已停止" }) { Text("停止") }
        }

        // Clears the override and reloads provider and voice from TtsSettings.current in a
        // coroutine on the screen scope, so the fields update after this click handler returns.
        // Leaving the screen afterwards still writes back the override captured on entry.
        OutlinedButton(
            onClick = {
                stopAll()
                TtsSettings.debugOverride = null
                scope.launch {
                    selectedProvider = TtsSettings.current.provider
                    aliyunVoice = TtsSettings.current.aliyunVoice
                    status = "已恢复后台配置"
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("恢复后台配置") }
    }
}
