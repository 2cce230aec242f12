/*
 * Pulls tool calls out of a raw JSON response string. It walks payload, then output, and accepts
 * only the RespondingContent event. It then reads extra_info.tool_calls and builds one
 * BailianToolCall for each entry that has a function name. The private helpers accept nested
 * objects and arrays that arrive as JSON-encoded strings. They turn missing or malformed parts
 * into null, empty text or empty collections, so parsing never throws to the caller.
 */
package com.brinobex.elderly.multimodal

import com.blankj.utilcode.util.GsonUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 百炼响应解析器
 */
@Deprecated("百炼响应解析已弃用，请使用 chat/stream SSE 事件")
object BailianResponseParser {

    /**
     * The TypeToken keeps the generic Map type that erasure would drop. With an Any? value type,
     * Gson reads JSON numbers as Double.
     */
    private val ARGUMENT_MAP_TYPE: Type = object : TypeToken<Map<String, Any?>>() {}.type

    /**
     * 解析 tool call 响应
     *
     * @param response 百炼原始响应 JSON
     * @return 识别到的工具调用列表
     */
    fun parseToolCalls(response: String): List<BailianToolCall> {
        // Any exception anywhere in the walk gives an empty list, so callers always get a list.
        return try {
            val root = response.toJsonObject() ?: return emptyList()

            val payload = root.objectValue("payload") ?: return emptyList()
            val output = payload.objectValue("output") ?: return emptyList()

            if (output.stringValue("event") != "RespondingContent") {
                return emptyList()
            }

            val extraInfo = output.objectValue("extra_info") ?: return emptyList()
            val toolCalls = extraInfo.arrayValue("tool_calls") ?: return emptyList()
            val result = mutableListOf<BailianToolCall>()

            for (element in toolCalls) {
                // An entry that is not an object, and not a string holding one, is skipped without
                // dropping the other calls.
                val toolCallObject = element.toJsonObject() ?: continue
                val function = toolCallObject.objectValue("function") ?: continue
                val name = function.stringValue("name").trim()
                // Names are trimmed, so " search " becomes "search", and blank names are dropped.
                if (name.isEmpty()) continue

                // An object such as {"a":1} is serialized to text and later decoded to a=1.0. A
                // string is used as it is, and a missing, null or blank value becomes "{}".
                val rawArguments = function.get("arguments").toJsonText("{}")
                result.add(
                    BailianToolCall(
                        name = name,
                        arguments = rawArguments.toArgumentMap(),
                        rawArguments = rawArguments,
                        type = toolCallObject.stringValue("type").ifBlank { "FUNCTION" },
                        dialogId = output.stringValue("dialog_id"),
                        roundId = output.stringValue("round_id"),
                        requestId = output.stringValue("llm_request_id")
                    )
                )
            }

            result
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun String.toJsonObject(): JsonObject? {
        return try {
            GsonUtils.fromJson(this, JsonObject::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Handles double-encoded JSON, for example "payload":"{\"output\":{}}", by parsing the string
     * content again.
     */
    private fun JsonElement?.toJsonObject(): JsonObject? {
        if (this == null || isJsonNull) return null
        if (isJsonObject) return asJsonObject
        if (isJsonPrimitive && asJsonPrimitive.isString) return asString.toJsonObject()
        return null
    }

    private fun JsonObject.objectValue(name: String): JsonObject? = get(name).toJsonObject()

    /**
     * Works like toJsonObject for arrays: it takes a real array or a string that parses to one,
     * and returns null otherwise.
     */
    private fun JsonObject.arrayValue(name: String): JsonArray? {
        val element = get(name) ?: return null
        if (element.isJsonArray) return element.asJsonArray
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return try {
                GsonUtils.fromJson(element.asString, JsonArray::class.java)
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }

    /**
     * Missing or null gives "". A number or boolean gives its text, for example 12 becomes "12",
     * and an object or array makes asString throw, which also gives "".
     */
    private fun JsonObject.stringValue(name: String): String {
        val element = get(name) ?: return ""
        return if (element.isJsonNull) "" else try {
            element.asString
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Non-string elements such as objects or numbers are serialized with GsonUtils.toJson, while
     * string content is returned unchanged.
     */
    private fun JsonElement?.toJsonText(fallback: String): String {
        if (this == null || isJsonNull) return fallback
        if (isJsonPrimitive && asJsonPrimitive.isString) return asString.ifBlank { fallback }
        return GsonUtils.toJson(this)
    }

    /**
     * Text that is not a JSON object, such as "[1]", gives an empty map, and a null parse result
     * also gives an empty map through orEmpty.
     */
    private fun String.toArgumentMap(): Map<String, Any?> {
        return try {
            GsonUtils.fromJson<Map<String, Any?>>(this, ARGUMENT_MAP_TYPE).orEmpty()
        } catch (_: Throwable) {
            emptyMap()
        }
    }
}
