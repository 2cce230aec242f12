// The stand-in's chat area: the AI chat service (sessions, the SSE chat stream, intent, history of
// each user's turns, proactive message entry and follow-up), the older chat host's music search,
// and iFlytek's speech-recognition socket. Replies are made from the request: a seed.json "chat"
// turn whose message the text holds gives its reply and intent; any other text gets the
// "default_reply" made from it. Sessions live in memory, so an id this stand-in never issued is
// answered 404 (an expired session). The socket answers the frames of one recording with the next
// of seed.json's "asr_transcripts", in turn.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import com.google.gson.JsonParser

class ChatArea(private val backend: StandInBackend) {
    private val chat: JsonObject get() = backend.seed["chat"].asJsonObject
    /** session id → the digits user id it was made for */
    private val sessions = ConcurrentHashMap<String, String>()
    /** user id → every message of their turns, oldest first, starting with the seeded history */
    private val history = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val nextMessageId = AtomicLong(1)
    private val nextTranscript = AtomicInteger(0)

    fun serve(call: StandInBackend.Call): MockResponse? {
        val path = call.path
        return when {
            path == "/api/v1/sessions" && call.request.method == "POST" -> {
                val userId = call.body["user_id"]?.asString.orEmpty()
                if (!userId.matches(Regex("\\d+"))) return envelope(400, "user_id 无效", null)
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = userId
                envelope(0, "success", JsonObject().apply { addProperty("session_id", sessionId); addProperty("user_id", userId) })
            }
            path == "/api/v1/chat/stream" -> stream(call)
            path == "/api/v1/intent" -> {
                val userId = sessions[call.body["session_id"]?.asString] ?: return MockResponse(code = 404)
                if (userId != call.body["user_id"]?.asString) return MockResponse(code = 404)
                envelope(0, "success", intentFor(call.body["text"]?.asString.orEmpty()))
            }
            path.startsWith("/api/v1/sessions/") && path.endsWith("/messages") -> messages(call)
            path == "/api/v1/music/search" -> musicSearch(call.request)
            else -> null
        }
    }

    /** Same as the stand-in's envelope, with the chat service's request_id. */
    private fun envelope(code: Int, message: String, data: JsonElement?): MockResponse =
        backend.envelope(code, message, data)

    private fun turnFor(text: String): JsonObject? =
        chat["turns"].asJsonArray.map { it.asJsonObject }.firstOrNull { text.contains(it["message"].asString) }

    private fun replyFor(text: String): String =
        turnFor(text)?.get("reply")?.asString ?: chat["default_reply"].asString.replace("%s", text)

    private fun intentFor(text: String): JsonObject =
        turnFor(text)?.get("meta")?.asJsonObject?.deepCopy() ?: JsonObject().apply { addProperty("intent", "chat") }

    private fun stream(call: StandInBackend.Call): MockResponse {
        val sessionId = call.body["session_id"]?.asString
        val userId = sessions[sessionId]
        if (userId == null || userId != call.body["user_id"]?.asString) {
            return MockResponse(404, Headers.headersOf("Content-Type", "application/json"), """{"code":404,"message":"会话不存在或已过期"}""")
        }
        val text = call.body["message"]?.asString.orEmpty()
        val proactive = call.body["message_proactive"]?.takeIf { it.isJsonObject }?.asJsonObject
        val reply = if (proactive != null) proactiveReply(proactive, text) else replyFor(text)
        val meta = if (proactive != null) JsonObject() else intentFor(text)
        val events = StringBuilder()
        fun event(type: String, data: JsonObject) {
            events.append("event: ").append(type).append('\n').append("data: ")
                .append(JsonObject().apply { addProperty("code", 0); add("data", data) }).append("\n\n")
        }
        if (proactive == null) {
            event("meta", meta.deepCopy().apply { addProperty("request_id", UUID.randomUUID().toString()) })
            reply.chunked(4).forEach { piece -> event("token", JsonObject().apply { addProperty("text", piece) }) }
        }
        val done = meta.deepCopy().apply {
            addProperty("reply", reply)
            addProperty("session_id", sessionId)
            addProperty("session_persisted", true)
            // An announcement's entry asks and waits for the answer; its follow-up ends it.
            val step = proactive?.get("step")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            if (!has("task_completed")) addProperty("task_completed", proactive != null && step > 0)
            proactive?.let {
                addProperty("message_proactive", true)
                addProperty("action", if (step > 0 && listenWanted(text)) "read" else "")
            }
        }
        event("done", done)
        if (text.isNotBlank()) record(userId, "user", text)
        record(userId, "assistant", reply)
        return MockResponse(200, Headers.headersOf("Content-Type", "text/event-stream"), events.toString())
    }

    /** The entry reads out who wrote and asks; a follow-up that wants the message reads its title. */
    private fun proactiveReply(proactive: JsonObject, text: String): String {
        val template = chat["proactive"].asJsonObject
        val step = proactive["step"]?.takeUnless { it.isJsonNull }?.asInt ?: 0
        val title = proactive["title"]?.asString.orEmpty()
        return when {
            step == 0 -> template["entry"].asString
                .replace("%n", proactive["unread_count"]?.asString ?: "1")
                .replace("%s", proactive["sender_name"]?.asString.orEmpty())
            listenWanted(text) -> template["read"].asString.replace("%t", title)
            else -> template["skip"].asString
        }
    }

    private fun listenWanted(text: String): Boolean =
        chat["proactive"].asJsonObject["yes_words"].asJsonArray.any { text.contains(it.asString) }

    private fun record(userId: String, role: String, content: String) {
        messagesOf(userId).add(JsonObject().apply {
            addProperty("id", nextMessageId.getAndIncrement())
            addProperty("role", role)
            addProperty("content", content)
            addProperty("created_at", System.currentTimeMillis().toString())
        })
    }

    private fun messagesOf(userId: String): MutableList<JsonObject> = history.getOrPut(userId) {
        val start = System.currentTimeMillis() / 1000 - 86_400
        java.util.Collections.synchronizedList(chat["history"].asJsonArray.mapIndexed { i, m ->
            m.asJsonObject.deepCopy().apply {
                addProperty("id", nextMessageId.getAndIncrement())
                addProperty("created_at", (start + i * 60).toString())
            }
        }.toMutableList())
    }

    /** Page 0 holds the newest `limit` messages; each page lists its messages oldest first. */
    private fun messages(call: StandInBackend.Call): MockResponse {
        val sessionId = call.path.removePrefix("/api/v1/sessions/").removeSuffix("/messages")
        val url = call.request.url
        val userId = sessions[sessionId] ?: return MockResponse(code = 404)
        if (userId != url.queryParameter("user_id")) return MockResponse(code = 404)
        val pageIndex = url.queryParameter("pageIndex")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        val all = synchronized(messagesOf(userId)) { messagesOf(userId).toList() }
        val end = (all.size - pageIndex * limit).coerceAtLeast(0)
        val page = all.subList((end - limit).coerceAtLeast(0), end)
        val totalPages = (all.size + limit - 1) / limit
        return envelope(0, "success", JsonObject().apply {
            addProperty("session_id", sessionId)
            addProperty("user_id", userId)
            addProperty("total", all.size)
            addProperty("displayTotal", all.size)
            addProperty("pageIndex", pageIndex)
            addProperty("limit", limit)
            addProperty("totalPages", totalPages)
            addProperty("hasMore", pageIndex + 1 < totalPages)
            add("messages", JsonArray().apply { page.forEach(::add) })
        })
    }

    private fun musicSearch(request: RecordedRequest): MockResponse {
        val song = request.url.queryParameter("song").orEmpty()
        val artist = request.url.queryParameter("artist")
        val match = chat["music"].asJsonArray.map { it.asJsonObject }.firstOrNull {
            it["title"].asString.contains(song) && (artist == null || it["artist"].asString.contains(artist))
        }
        return envelope(0, "success", (match?.deepCopy() ?: JsonObject()).apply { addProperty("found", match != null) })
    }

    /**
     * iFlytek's recognition socket: a signed upgrade (authorization, date, host), audio frames with
     * status 0/1/2, then one final result frame with the transcript and a close.
     */
    fun asrSocket(request: RecordedRequest): MockResponse {
        val url = request.url
        val authorization = url.queryParameter("authorization")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        // Only the presence of "signature=" in the decoded authorization and of a date parameter
        // is checked; no HMAC is computed. iFlytek's service, by contrast, verifies the signature
        // with the account's secret and answers 401 when it does not match.
        if (authorization == null || !authorization.contains("signature=") || url.queryParameter("date") == null) {
            return MockResponse(401, Headers.headersOf("Content-Type", "application/json"), """{"message":"HMAC signature cannot be verified"}""")
        }
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            private var audioBytes = 0
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = JsonParser.parseString(text).asJsonObject
                val audio = frame["payload"].asJsonObject["audio"].asJsonObject
                audioBytes += Base64.getDecoder().decode(audio["audio"].asString).size
                if (frame["header"].asJsonObject["status"].asInt != 2) return
                val transcripts = backend.seed["asr_transcripts"].asJsonArray
                // The words come from seed.json in rotation, whatever the audio holds, unlike
                // iFlytek's service, which recognizes the audio sent; only a recording with no
                // audio bytes gets empty words.
                val words = if (audioBytes == 0) "" else transcripts[nextTranscript.getAndIncrement() % transcripts.size()].asString
                val result = JsonObject().apply {
                    addProperty("sn", 1)
                    addProperty("ls", true)
                    add("ws", JsonArray().apply {
                        add(JsonObject().apply { add("cw", JsonArray().apply { add(JsonObject().apply { addProperty("w", words) }) }) })
                    })
                }
                val reply = JsonObject().apply {
                    add("header", JsonObject().apply { addProperty("code", 0); addProperty("status", 2) })
                    add("payload", JsonObject().apply {
                        add("result", JsonObject().apply {
                            addProperty("status", 2)
                            addProperty("text", Base64.getEncoder().encodeToString(result.toString().toByteArray()))
                        })
                    })
                }
                webSocket.send(reply.toString())
                webSocket.close(1000, "complete")
            }

            override fun onOpen(webSocket: WebSocket, response: Response) = Unit
        }).build()
    }
}
