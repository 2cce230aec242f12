/*
 * Turns one streamed event name and its raw JSON into a MessageProactiveResult, or null for events
 * it ignores. The checks run in order: superseded first, then errors, then plain replies, then
 * proactive replies.
 */
package com.brinobex.elderly.general.announcement

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.brinobex.elderly.general.api.ElderlyChatDoneData

internal object MessageProactiveResponseParser {
    fun parse(event: String?, raw: String): MessageProactiveResult? {
        if (event == "superseded") {
            // A superseded event returns at once, before the raw text is parsed.
            return MessageProactiveResult(null, null, true)
        }
        if (event != "done" && event != "error") return null
        // Throws if raw is not a JSON object, and this code does not catch it.
        val root = JsonParser.parseString(raw).asJsonObject
        // Fields are read from the nested data object if there is one, otherwise from the root.
        val data = root.getAsJsonObject("data") ?: root
        val code = root.get("code")?.takeIf { !it.isJsonNull }?.asInt
        val proactive = data.get("message_proactive")?.takeIf { !it.isJsonNull }?.asBoolean == true
        val primaryReply = replyText(data)
        // The fallback text is used only when replyText finds nothing, and the proactive branch
        // ignores it.
        val reply = primaryReply ?: fallbackReplyText(data)
        // An error event or a nonzero code such as 500 ends here, and with no reply text at all it
        // throws.
        if (event == "error" || (code != null && code != 0)) {
            return MessageProactiveResult(
                reply ?: throw IllegalStateException("主动播报接口返回异常"),
                null,
                true,
                false
            )
        }
        if (!proactive) {
            // If Gson fails, fullData is null, so intent data is null and the task-completed flag
            // is false.
            val fullData = runCatching {
                Gson().fromJson(data, ElderlyChatDoneData::class.java)
            }.getOrNull()
            return MessageProactiveResult(
                reply,
                null,
                true,
                false,
                fullData?.asIntentData(),
                fullData?.taskCompleted == true
            )
        }
        // An action that is blank or only whitespace becomes null.
        val action = data.get("action")?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        val taskCompleted = data.get("task_completed")?.takeIf { !it.isJsonNull }?.asBoolean == true
        return MessageProactiveResult(
            primaryReply,
            action,
            taskCompleted,
            true
        )
    }
}
