/*
 * Helpers for generation polling and little-endian output. One decides when a queued job has
 * waited long enough to show a notice, one classifies a poll as finished or pending, and two write
 * integers low byte first.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.NetworkUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.voice.SparkChainASRManager
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


internal const val AI_FAMILY_GENERATE_QUEUE_TIMEOUT_MILLIS = 5 * 60_000L

internal fun shouldShowAiFamilyGenerateQueuedNotice(
    status: Int?,
    startedAt: Long?,
    now: Long,
    timeoutMillis: Long = AI_FAMILY_GENERATE_QUEUE_TIMEOUT_MILLIS,
): Boolean {
    // Status 1 with a positive start is required; for example, start 1,000 and now 301,000 gives
    // 300,000 ms, equal to the default timeout, so true.
    return status == 1 &&
        startedAt != null &&
        startedAt > 0L &&
        now - startedAt >= timeoutMillis
}

internal fun resolveAiFamilyGeneratePollingResult(
    status: Int?,
    videoUrl: String?,
): AiFamilyGeneratePollingResult {
    return when {
        // Status 2 without a non-blank video URL still counts as pending.
        status == 2 && !videoUrl.isNullOrBlank() -> AiFamilyGeneratePollingResult.Success
        else -> AiFamilyGeneratePollingResult.Pending
    }
}

internal fun DataOutputStream.writeIntLe(value: Int) {
    // The value 0x12345678 is written as 78 56 34 12; writeShortLe writes only the low two bytes.
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}

internal fun DataOutputStream.writeShortLe(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

/*
 * Drives the voice page: it polls the backend for the generated avatar video, records speech
 * through the ASR engine while copying the raw PCM aside, and turns that PCM into a WAV file that
 * is uploaded in the background. All results go into one state object exposed as a StateFlow, and
 * each change replaces it with a copy. Polling starts from init and ends on success, on the queued
 * notice, or when the model is cleared. A session must be started with startVoiceSession before
 * stopVoiceSession, which snapshots the captured audio and hands the file to the caller.
 */
/**
 * 语音页的语音录制 + 形象生成状态轮询逻辑（SparkChain ASR）。
 */
class AiFamilyVoiceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the single source of UI state; every writer replaces it with a copy, so only the
     * changed field moves.
     */
    private val _state = MutableStateFlow(AiFamilyVoiceState())
    val state: StateFlow<AiFamilyVoiceState> = _state.asStateFlow()

    /**
     * The job is kept so startPolling can refuse to start a second loop and onCleared can cancel
     * it.
     */
    private var pollJob: Job? = null

    /** 原始 PCM 累积缓冲区（录音回调线程写入） */
    private val pcmChunks = Collections.synchronizedList(mutableListOf<ByteArray>())

    init {
        // Polling begins as soon as the model exists, without waiting for the UI.
        startPolling()
    }

    /**
     * 每 10s 轮询形象生成状态。
     * videoUrl 首次非空或出现排队提示后停止轮询并更新状态。
     */
    fun startPolling() {
        // These guards stop a repeat call from starting a parallel loop, or from restarting once a
        // video is already known.
        if (pollJob?.isActive == true) return
        if (_state.value.videoUrl != null) return

        pollJob = viewModelScope.launch {
            while (true) {
                // The role id is read again every round, so an id that appears later is picked up
                // without restarting the loop.
                val currentRoleId = AiFamilyCreationStore.loadRoleId()

                if (currentRoleId == null) {
                    // 当前无 roleId,跳过本轮,等待下次
                    delay(POLL_INTERVAL_MILLIS)
                    continue
                }

                try {
                    val status = ApiService.getFamilyGenerateStatus(currentRoleId)
                    val result = resolveAiFamilyGeneratePollingResult(
                        status = status.status,
                        videoUrl = status.videoUrl,
                    )
                    when (result) {
                        AiFamilyGeneratePollingResult.Success -> {
                            // The stored start time is cleared so a later generation begins its
                            // own wait count.
                            AiFamilyCreationStore.clearGenerateStartedAt()
                            _state.value = _state.value.copy(videoUrl = status.videoUrl)
                            return@launch
                        }

                        AiFamilyGeneratePollingResult.Pending -> {
                            // Only status 1 starts the wait clock; the first such round stores the
                            // current time and later rounds reuse it, so the elapsed wait keeps
                            // growing between rounds.
                            if (status.status == 1) {
                                val startedAt = AiFamilyCreationStore.loadGenerateStartedAt()
                                    ?: System.currentTimeMillis().also {
                                        AiFamilyCreationStore.saveGenerateStartedAt(it)
                                    }
                                if (shouldShowAiFamilyGenerateQueuedNotice(
                                        status = status.status,
                                        startedAt = startedAt,
                                        now = System.currentTimeMillis(),
                                    )
                                ) {
                                    AiFamilyCreationStore.clearGenerateStartedAt()
                                    _state.value = _state.value.copy(generateQueued = true)
                                    // 提示排队后停止轮询
                                    return@launch
                                }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so clearing the model ends the loop; other failures
                    // are only logged, and the next round retries after the usual delay.
                    throw e
                } catch (e: Exception) {
                    logE("轮询形象生成状态失败：${e.message}", TAG)
                }
                delay(POLL_INTERVAL_MILLIS)
            }
        }
    }

    /**
     * 开始语音录制。返回 true 表示开始成功。
     */
    fun startVoiceSession(): Boolean {
        val context = getApplication<Application>()
        // Engine setup is checked before the network; either failure sets a message and returns
        // false without touching the buffers.
        if (!SparkChainASRManager.init(context)) {
            _state.value = _state.value.copy(
                message = getString(R.string.afb_msg_voice_engine_failed)
            )
            return false
        }
        if (!NetworkUtils.isConnected()) {
            _state.value = _state.value.copy(
                message = getString(R.string.afb_msg_network_unavailable)
            )
            return false
        }

        // Audio and text from a previous session are dropped before new capture begins.
        pcmChunks.clear()
        _state.value = _state.value.copy(transcript = null, message = null)

        // The tap is fed from the recording side, which is why the chunk list is synchronized.
        SparkChainASRManager.setAudioTap { pcm ->
            pcmChunks.add(pcm)
        }

        val started = SparkChainASRManager.startListening(
            onResult = { part ->
                logI("语音页实时识别：$part", TAG)
                _state.value = _state.value.copy(transcript = part)
            },
            onComplete = { full ->
                if (full.isNotBlank()) {
                    // Only non-blank final text replaces the partial text and is submitted; a
                    // blank result leaves the state untouched.
                    logI("语音页识别完成：$full", TAG)
                    _state.value = _state.value.copy(transcript = full)
                    // 提交问句到后端
                    submitUserQuestion(full)
                }
            },
            onError = { _, msg ->
                _state.value = _state.value.copy(message = msg)
            },
            maxDurationMs = 35000,
        )
        if (!started) {
            // On a failed start the tap is removed and any chunks it caught are discarded, so no
            // half-open session remains.
            SparkChainASRManager.setAudioTap(null)
            pcmChunks.clear()
            return false
        }
        return true
    }

    /**
     * 结束语音录制。
     * @param cancel true=取消录音（上滑）
     * @param onFileReady 录音文件就绪回调（取消或无录音时为 null）
     */
    fun stopVoiceSession(cancel: Boolean, onFileReady: (File?) -> Unit) {
        // The tap is removed before stopping so that no chunk arrives after the snapshot below.
        SparkChainASRManager.setAudioTap(null)
        SparkChainASRManager.stopListening(cancel = cancel)

        // The copy is what the file is built from, so clearing the shared list right afterwards is
        // harmless.
        val chunks = pcmChunks.toList()
        pcmChunks.clear()

        // A cancelled or silent session reports null at once and writes nothing.
        if (cancel || chunks.isEmpty()) {
            onFileReady(null)
            return
        }

        viewModelScope.launch {
            // The file is written on the IO pool; the callback then runs back in the model's scope
            // before the upload starts, so the caller gets the file without waiting for the
            // network.
            val file = withContext(Dispatchers.IO) { writeWav(chunks) }
            onFileReady(file)
            // 有了文件之后后台上传
            if (file != null) {
                uploadVoiceFile(file)
            }
        }
    }

    /** 后台上传录音，成功后更新 voiceUrl */
    private suspend fun uploadVoiceFile(file: File) {
        try {
            // Only a successful upload sets voiceUrl; a failure is logged and the previous value
            // stays.
            val response = ApiService.uploadFamilyVoice(file, AiFamilyCreationStore.loadRoleId())
            logI("录音上传成功：voiceUrl=${response.voiceUrl}", TAG)
            _state.value = _state.value.copy(voiceUrl = response.voiceUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logE("录音上传失败：${e.message}", TAG)
        }
    }

    /** 用户问句提交到形象服务 */
    private fun submitUserQuestion(question: String) {
        val roleId = AiFamilyCreationStore.loadRoleId()
        // With no role id, the question is dropped silently.
        if (roleId == null) return
        viewModelScope.launch {
            try {
                ApiService.createFamilyMember(roleId = roleId, userQuestion = question)
                logI("用户问句已提交：$question", TAG)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("用户问句提交失败：${e.message}", TAG)
            }
        }
    }

    fun consumeMessage() {
        // Clearing the message after display keeps it from being shown again when the state is
        // collected anew.
        _state.value = _state.value.copy(message = null)
    }

    fun consumeGenerateQueued() {
        // This resets the queued flag after the notice is handled, in the same way as
        // consumeMessage.
        _state.value = _state.value.copy(generateQueued = false)
    }

    /** 将 PCM 字节片包装成 RIFF WAVE（16kHz、16 位、单声道） */
    private fun writeWav(chunks: List<ByteArray>): File? {
        val pcmSize = chunks.sumOf { it.size }
        // An empty total yields no file rather than a WAV that holds only a header.
        if (pcmSize <= 0) return null

        val outputDir = File(getApplication<Application>().cacheDir, "ai_family_voice").apply { mkdirs() }
        // A millisecond timestamp names each file in the cache directory; nothing here deletes
        // finished files.
        val outputFile = File(outputDir, "voice_message_${System.currentTimeMillis()}.wav")

        return runCatching {
            DataOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { stream ->
                stream.writeBytes("RIFF")
                // The RIFF size counts everything after this field, which is 36 header bytes plus
                // the data; for example, 64000 bytes of PCM (2 seconds) gives 64036.
                stream.writeIntLe(36 + pcmSize)
                stream.writeBytes("WAVE")
                stream.writeBytes("fmt ")
                stream.writeIntLe(16)
                stream.writeShortLe(1) // PCM
                stream.writeShortLe(1) // mono
                stream.writeIntLe(16000)
                // The byte rate is 16000 samples × 2 bytes × 1 channel = 32000, and the block
                // align below is 2 bytes per frame.
                stream.writeIntLe(32000)
                stream.writeShortLe(2)
                stream.writeShortLe(16)
                stream.writeBytes("data")
                stream.writeIntLe(pcmSize)
                // Chunks are written in capture order without conversion, so they must already be
                // 16 kHz, 16-bit, mono.
                chunks.forEach { stream.write(it) }
            }
            outputFile
        }.getOrElse { e ->
            logE("语音文件写入失败：${e.message}", TAG)
            // A failed write removes the partial file and returns null, so the caller only ever
            // receives complete files.
            outputFile.delete()
            null
        }
    }

    override fun onCleared() {
        // Teardown stops polling and cancels any live recording, so no file or upload follows.
        pollJob?.cancel()
        SparkChainASRManager.setAudioTap(null)
        if (SparkChainASRManager.isListening()) {
            SparkChainASRManager.stopListening(cancel = true)
        }
        super.onCleared()
    }

    private fun getString(res: Int) = getApplication<Application>().getString(res)

    private companion object {
        const val TAG = "AiFamilyVoice"
        // Ten seconds between polling rounds, a delay also used while no role id exists yet.
        const val POLL_INTERVAL_MILLIS = 10_000L
    }
}
