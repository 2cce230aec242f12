/*
 * Writes log lines for each one-shot utterance and for each streamed speech session, and tracks at
 * most one open session at a time. beginStream opens a session and closes out any session still
 * open, appendStreamChunk adds text to it, and finishStream detaches it and logs a summary. All
 * access to the open session goes through one lock, so these calls may come from different
 * threads.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import android.util.Log

object TtsContentLogger {
    private const val Tag = "TTS_CONTENT"
    private const val ChunkSize = 1000

    /**
     * Guards activeStream and sequence; a detached session is logged only after the lock is
     * released.
     */
    private val lock = Any()
    private var activeStream: StreamContentLog? = null
    private var sequence = 0L

    fun resolveSource(
        appContext: Context?,
        sourceResId: Int?,
        sourceDetail: String?,
    ): String? {
        // Without a context the resource id itself becomes the text, so 42 gives "42".
        val code = sourceResId?.let { resId ->
            appContext?.getString(resId) ?: resId.toString()
        }
        val detail = sourceDetail?.trim()?.takeIf(String::isNotEmpty)
        // Returns "code(detail)" when both are present, whichever one exists when only one is, and
        // null when both are missing; a blank detail counts as missing.
        return when {
            code == null -> detail
            detail == null -> code
            else -> "$code($detail)"
        }
    }

    fun logSpeech(
        source: String,
        businessSource: String?,
        text: String,
        voiceName: String,
        voiceType: Int?,
        voicePlatform: Int?,
        provider: TtsProvider,
    ) {
        val sourcePart = businessSource?.let { "，source=$it" }.orEmpty()
        Log.i(
            Tag,
            "${source}开始：debug=false，voiceType=$voiceType，" +
                "voicePlatform=$voicePlatform，voice=$voiceName$sourcePart，provider=$provider，字数=${text.length}",
        )
        logText(
            label = "$source debug=false${businessSource?.let { " source=$it" }.orEmpty()}",
            text = text,
        )
    }

    fun beginStream(
        voiceName: String,
        voiceType: Int?,
        voicePlatform: Int?,
        provider: TtsProvider,
        source: String?,
    ) {
        // Swaps in a new session with the next id and returns the old one. A session that was
        // never finished is therefore still logged, with reason "replaced".
        var newId = 0L
        val previous = synchronized(lock) {
            val old = activeStream
            sequence += 1
            newId = sequence
            activeStream = StreamContentLog(
                id = sequence,
                source = source,
                voiceName = voiceName,
                voiceType = voiceType,
                voicePlatform = voicePlatform,
                provider = provider,
            )
            old
        }
        if (previous != null) {
            logStream(previous, reason = "replaced")
        }
        // The start line reports the id assigned to the session created above.
        val sourcePart = source?.let { "，source=$it" }.orEmpty()
        Log.i(
            Tag,
            "流式播报开始：id=$newId，debug=false，voiceType=$voiceType，" +
                "voicePlatform=$voicePlatform$sourcePart，voice=$voiceName，provider=$provider",
        )
    }

    fun appendStreamChunk(chunk: String) {
        synchronized(lock) {
            // Chunks that arrive while no session is open are dropped.
            activeStream?.content?.append(chunk)
        }
    }

    fun finishStream(reason: String) {
        // Detaching under the lock makes a second finishStream return early, so each session's
        // summary is logged only once.
        val stream = synchronized(lock) {
            val current = activeStream
            activeStream = null
            current
        } ?: return
        logStream(stream, reason)
    }

    private fun logStream(stream: StreamContentLog, reason: String) {
        val sourcePart = stream.source?.let { "，source=$it" }.orEmpty()
        Log.i(
            Tag,
            "流式播报结束：id=${stream.id}，debug=false，reason=$reason$sourcePart，" +
                "voiceType=${stream.voiceType}，voicePlatform=${stream.voicePlatform}，voice=${stream.voiceName}，" +
                "provider=${stream.provider}，字数=${stream.content.length}",
        )
        // The character count comes from the accumulated content, and the full-text step runs only
        // when something was appended.
        if (stream.content.isNotEmpty()) {
            logText(
                label = "流式播报全文 id=${stream.id} debug=false${stream.source?.let { " source=$it" }.orEmpty()}",
                text = stream.content.toString(),
            )
        }
    }

    /** 不输出正文内容。 */
    private fun logText(label: String, text: String) {
    }

    private data class StreamContentLog(
        val id: Long,
        val source: String?,
        val voiceName: String,
        val voiceType: Int?,
        val voicePlatform: Int?,
        val provider: TtsProvider,
        val content: StringBuilder = StringBuilder(),
    )
}
