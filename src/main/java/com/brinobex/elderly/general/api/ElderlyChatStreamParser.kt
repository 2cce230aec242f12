/*
 * Turns one chat stream frame, given as an event type plus its raw JSON, into an
 * ElderlyChatStreamEvent, or throws ElderlyChatServiceException. Each entry point parses the text
 * into a JSON object. It then calls payload to unwrap an optional data envelope and reject a
 * nonzero code, and Gson maps the fields after that. Error frames and failed envelopes both build
 * their exception through serviceError.
 */
package com.brinobex.elderly.general.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ElderlyChatStreamParser {
    private val gson = Gson()

    fun parse(type: String?, raw: String): ElderlyChatStreamEvent? {
        // An unknown event type returns null before any JSON parsing, so the caller can skip that
        // frame.
        if (type !in setOf("meta", "token", "done", "superseded", "error")) return null
        val root = JsonParser.parseString(raw).asJsonObject
        val payload = payload(root)
        // An error frame always throws, even when its code is 0. If the code is nonzero, payload
        // has already thrown.
        if (type == "error") throw serviceError(root, payload)
        return when (type) {
            "meta" -> {
                val meta = gson.fromJson(payload, ElderlyChatMetaData::class.java)
                // The payload's request_id wins. The envelope's request_id is used only when the
                // payload lacks one.
                ElderlyChatStreamEvent.Meta(meta.copy(requestId = meta.requestId ?: root.string("request_id")))
            }

            "token" -> {
                // Prefers text over content. A missing or empty token returns null, not an empty
                // Token.
                val token = (payload.string("text") ?: payload.string("content"))?.takeIf { it.isNotEmpty() }
                token?.let { ElderlyChatStreamEvent.Token(it) }
            }

            else -> {
                val done = gson.fromJson(payload, ElderlyChatDoneData::class.java)
                val normalized = done.copy(requestId = done.requestId ?: root.string("request_id"))
                // A finish is interrupted when the frame is superseded, its data says interrupted,
                // or sessionPersisted is explicitly false. A null sessionPersisted still counts as
                // Done.
                if (type == "superseded" || normalized.interrupted || normalized.sessionPersisted == false) {
                    ElderlyChatStreamEvent.Interrupted(normalized.copy(interrupted = true))
                } else {
                    ElderlyChatStreamEvent.Done(normalized)
                }
            }
        }
    }

    fun parseIntent(raw: String): IntentData {
        val root = JsonParser.parseString(raw).asJsonObject
        val payload = payload(root)
        return gson.fromJson(payload, IntentData::class.java)
    }

    fun parseServiceError(raw: String): ElderlyChatServiceException {
        val root = JsonParser.parseString(raw).asJsonObject
        // Unlike payload, this never throws for a nonzero code or a missing data key. A data value
        // that is not an object becomes null.
        val payload = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        return serviceError(root, payload)
    }

    private fun payload(root: JsonObject): JsonObject {
        // A missing code counts as success. For example, code 500 throws with the data's message,
        // while code 0 or no code continues.
        val code = root.get("code")?.takeUnless { it.isJsonNull }?.asInt
        if (code != null && code != 0) throw serviceError(root, root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject)
        // A frame without a data key is itself the payload. A data key holding null or a
        // non-object throws.
        return if (root.has("data")) {
            root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw ElderlyChatServiceException("对话服务返回数据为空")
        } else {
            root
        }
    }

    /**
     * The message prefers data over the envelope, while request_id and stage prefer the envelope
     * over data.
     */
    private fun serviceError(root: JsonObject, data: JsonObject?): ElderlyChatServiceException = ElderlyChatServiceException(
        message = data?.string("message") ?: root.string("message") ?: "流式对话服务返回异常",
        code = root.get("code")?.takeUnless { it.isJsonNull }?.asInt,
        requestId = root.string("request_id") ?: data?.string("request_id"),
        stage = root.string("stage") ?: data?.string("stage"),
    )

    /**
     * A missing key and a JSON null both give null.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
