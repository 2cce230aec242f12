// Stand-in for the cloud multimodal dialog service (DashScope's multimodal dialog WebSocket at
// /api-ws/v1/inference) that the dialog SDK stand-in (stubs/java com.tongyi.multimodal_dialog)
// reaches through the `elderly.server` setting. It checks only that an API key is sent (the app's
// are placeholders). Per socket it keeps the dialog's state: Listening, then for each turn Thinking
// and Responding, and Listening again once the app reports its own playback ended
// (LocalRespondingEnded). It finds speech in the microphone PCM by its loudness (duplex and
// tap2talk; push2talk between SendSpeech and StopSpeech), takes the turn's transcript from
// seed.json "asr_transcripts" in turn, and streams the reply made from it (seed "voice_call.reply",
// the transcript in place of %s) as RespondingContent. A RequestToRespond of type "transcript" is
// spoken as given; any other is answered. Speech heard while responding, or RequestToSpeak (the
// app's interrupt, accepted), ends the reply. Each directive is logged in backend.calls as "WS <name>".
package com.brinobex.elderly.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class VoiceCallArea(private val backend: StandInBackend) {
    private val transcriptTurn = AtomicInteger()

    fun serve(request: RecordedRequest): MockResponse =
        if (request.headers["Authorization"].orEmpty().removePrefix("bearer ").isBlank()) {
            MockResponse(code = 401, body = """{"code":"InvalidApiKey","message":"No API-key provided."}""")
        } else {
            MockResponse.Builder().webSocketUpgrade(Dialog()).build()
        }

    private fun nextTranscript(): String {
        val transcripts = backend.seed["asr_transcripts"].asJsonArray
        return transcripts[Math.floorMod(transcriptTurn.getAndIncrement(), transcripts.size())].asString
    }

    private fun replyTo(text: String): String =
        backend.seed["voice_call"].asJsonObject["reply"].asString.replace("%s", text)

    private inner class Dialog : WebSocketListener() {
        private var socket: WebSocket? = null
        private var taskId = ""
        private var dialogId = ""
        private var mode = "duplex"
        private var state = "Idle"
        private var speaking = false
        private var silenceMillis = 0

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            val payload = message["payload"].asJsonObject
            val input = payload["input"].asJsonObject
            taskId = message["header"].asJsonObject["task_id"].asString
            val directive = input["directive"].asString
            backend.calls += "WS $directive"
            when (directive) {
                "Start" -> {
                    socket = webSocket
                    dialogId = input["dialog_id"]?.asString.orEmpty().ifBlank { UUID.randomUUID().toString() }
                    mode = payload["parameters"]?.asJsonObject?.get("upstream")?.asJsonObject
                        ?.get("mode")?.asString ?: mode
                    emit("Started")
                    setState("Listening")
                }
                "SendSpeech" -> speaking = true
                "StopSpeech" -> if (speaking) endOfSpeech()
                "CancelSpeech" -> speaking = false
                "RequestToRespond" -> input["text"].asString.let { text ->
                    respond(if (input["type"]?.asString == "transcript") text else replyTo(text), newRound())
                }
                "RequestToSpeak" -> {
                    if (state == "Responding") setState("Listening")
                    emit("RequestAccepted", "directive" to "RequestToSpeak")
                }
                "LocalRespondingEnded" -> if (state == "Responding") setState("Listening")
                "Stop" -> {
                    emit("Stopped")
                    webSocket.close(1000, "stopped")
                }
            }
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (mode == "push2talk" || state == "Idle") return
            var loudness = 0L
            for (i in 0 until bytes.size / 2) {
                loudness += Math.abs((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8))
            }
            val voiced = bytes.size >= 2 && loudness / (bytes.size / 2) > VOICE_LEVEL
            if (voiced) {
                silenceMillis = 0
                if (!speaking) {
                    speaking = true
                    emit("SpeechStarted")
                    if (state == "Responding") setState("Listening")
                }
            } else if (speaking) {
                silenceMillis += bytes.size / 32
                if (silenceMillis >= END_OF_SPEECH_MILLIS) endOfSpeech()
            }
        }

        private fun endOfSpeech() {
            speaking = false
            silenceMillis = 0
            val round = newRound()
            val transcript = nextTranscript()
            emit("SpeechContent", "round_id" to round, "text" to transcript, "finished" to true)
            emit("SpeechEnded", "round_id" to round)
            respond(replyTo(transcript), round)
        }

        private fun respond(reply: String, round: String) {
            setState("Thinking")
            emit("RespondingStarted", "round_id" to round)
            setState("Responding")
            val sentences = reply.split(Regex("(?<=[。！？])")).filter { it.isNotEmpty() }
            sentences.indices.forEach { i ->
                val text = sentences.take(i + 1).joinToString("")
                emit("RespondingContent", "round_id" to round, "text" to text, "spoken" to text, "finished" to (i == sentences.lastIndex))
            }
            emit("RespondingEnded", "round_id" to round)
        }

        private fun newRound() = UUID.randomUUID().toString().replace("-", "")

        private fun setState(next: String) {
            state = next
            emit("DialogStateChanged", "state" to next)
        }

        private fun emit(event: String, vararg fields: Pair<String, Any>) {
            val output = JsonObject().apply {
                addProperty("event", event)
                addProperty("dialog_id", dialogId)
                fields.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> addProperty(key, value)
                        else -> addProperty(key, value.toString())
                    }
                }
            }
            val message = JsonObject().apply {
                add("header", JsonObject().apply {
                    addProperty("event", "result-generated")
                    addProperty("task_id", taskId)
                })
                add("payload", JsonObject().apply { add("output", output) })
            }
            socket?.send(message.toString())
        }
    }

    private companion object {
        /** Mean absolute sample above which a chunk counts as speech. */
        const val VOICE_LEVEL = 800
        /** Silence after speech that ends the user's turn. */
        const val END_OF_SPEECH_MILLIS = 500
    }
}
