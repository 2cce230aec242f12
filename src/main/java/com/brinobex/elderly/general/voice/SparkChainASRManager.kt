/*
 * Owns the one-time start of iFlytek's SparkChain SDK, which speech synthesis (IflytekTtsEngine)
 * and recognition share. The credentials are system properties read by IflytekConfig; while they are
 * blank, init fails and the iFlytek engines stay off. Recognition records 16 kHz mono 16-bit PCM
 * from the microphone on a thread of its own and streams it through IflytekV2Asr; each start gets
 * a new owner id, so late callbacks of an earlier session are dropped. An optional audio tap sees
 * every recorded chunk.
 */
package com.brinobex.elderly.general.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logW
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig

object SparkChainASRManager {
    private var initialized = false

    fun init(context: Context): Boolean = synchronized(this) {
        if (initialized) return true
        if (IflytekConfig.APP_ID.isBlank() || IflytekConfig.API_KEY.isBlank() || IflytekConfig.API_SECRET.isBlank()) {
            logE("未配置 IflytekConfig（iflytek.* 系统属性）", "SparkChain")
            return false
        }
        val config = SparkChainConfig.builder()
            .appID(IflytekConfig.APP_ID)
            .apiKey(IflytekConfig.API_KEY)
            .apiSecret(IflytekConfig.API_SECRET)
        val code = SparkChain.getInst().init(context.applicationContext, config)
        if (code != 0) logE("讯飞 SDK 初始化失败：$code", "SparkChain")
        initialized = code == 0
        return initialized
    }

    private const val SAMPLE_RATE = 16_000
    // 40 ms of 16 kHz 16-bit mono audio per chunk
    private const val CHUNK_BYTES = 1_280

    private var audioTap: ((ByteArray) -> Unit)? = null
    private var asr: IflytekV2Asr? = null
    private var recorder: AudioRecord? = null
    private var owner = 0L
    @Volatile private var listening = false
    private var onResult: ((String) -> Unit)? = null
    private var onComplete: ((String) -> Unit)? = null
    private var onError: ((Int, String) -> Unit)? = null

    fun setAudioTap(tap: ((ByteArray) -> Unit)?) {
        audioTap = tap
    }

    fun isListening(): Boolean = listening

    /**
     * Starts recording and recognition. onResult gets the running transcript, onComplete the final
     * one, onError a vendor or local code with its message; recording ends by itself after
     * maxDurationMs. Returns false when the credentials are blank or the microphone can't open.
     */
    @SuppressLint("MissingPermission")
    fun startListening(
        onResult: (String) -> Unit,
        onComplete: (String) -> Unit,
        onError: (Int, String) -> Unit,
        maxDurationMs: Int = 58_000,
    ): Boolean = synchronized(this) {
        if (listening) stopListening(cancel = true)
        if (IflytekConfig.APP_ID.isBlank() || IflytekConfig.API_KEY.isBlank() || IflytekConfig.API_SECRET.isBlank()) {
            logE("未配置 IflytekConfig（iflytek.* 系统属性）", "SparkChainASR")
            return false
        }
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(CHUNK_BYTES * 2)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        } catch (e: Exception) {
            logE("录音初始化失败：${e.message}", "SparkChainASR"); return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release(); logE("录音初始化失败", "SparkChainASR"); return false
        }
        val engine = asr ?: IflytekV2Asr(
            IflytekConfig.APP_ID, IflytekConfig.API_KEY, IflytekConfig.API_SECRET,
            onResult = ::deliverResult,
            onError = ::deliverError,
        ).also { asr = it }
        val session = ++owner
        this.onResult = onResult; this.onComplete = onComplete; this.onError = onError
        if (engine.start(session, maxDurationMs) != 0) {
            record.release(); logE("语音识别连接失败", "SparkChainASR"); return false
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            engine.stop(cancel = true); record.release(); logE("录音启动失败：${e.message}", "SparkChainASR"); return false
        }
        recorder = record
        listening = true
        Thread({ pump(session, record, engine, maxDurationMs) }, "asr-record-$session").start()
        true
    }

    /** Ends recording; cancel drops the session without a result, else the final transcript follows. */
    fun stopListening(cancel: Boolean = false) = synchronized(this) {
        recorder?.let { runCatching { it.stop() } }
        recorder = null
        asr?.stop(cancel)
        if (cancel) listening = false
    }

    /** Reads the microphone until the session's recorder is stopped or the duration is reached. */
    private fun pump(session: Long, record: AudioRecord, engine: IflytekV2Asr, maxDurationMs: Int) {
        val maxBytes = maxDurationMs.toLong() * SAMPLE_RATE * 2 / 1000
        var total = 0L
        val buffer = ByteArray(CHUNK_BYTES)
        try {
            while (synchronized(this) { recorder === record }) {
                val read = record.read(buffer, 0, buffer.size)
                if (read < 0) {
                    logW("录音读取失败：$read", "SparkChainASR")
                    synchronized(this) { if (owner == session) stopListening(cancel = false) }
                    break
                }
                if (read == 0) continue
                val chunk = buffer.copyOf(read)
                audioTap?.invoke(chunk)
                engine.write(chunk)
                total += read
                if (total >= maxBytes) {
                    synchronized(this) { if (owner == session) stopListening(cancel = false) }
                    break
                }
            }
        } finally {
            record.release()
        }
    }

    private fun deliverResult(session: Long, text: String, final: Boolean) {
        val callback = synchronized(this) {
            if (session != owner || !listening) return
            if (final) {
                listening = false
                recorder?.let { runCatching { it.stop() } }
                recorder = null
                onComplete
            } else {
                onResult
            }
        }
        callback?.invoke(text)
    }

    private fun deliverError(session: Long, code: Int, message: String) {
        val callback = synchronized(this) {
            if (session != owner || !listening) return
            listening = false
            recorder?.let { runCatching { it.stop() } }
            recorder = null
            onError
        }
        callback?.invoke(code, message)
    }
}
