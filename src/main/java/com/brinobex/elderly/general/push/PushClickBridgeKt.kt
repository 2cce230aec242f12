/*
 * Holds the MMKV key names, dedupe window and page identifiers shared with PushClickBridge. It
 * also holds the parsers that turn a push extras JSON string into a typed click. resolvePushClick
 * tries the reminder, family-generate and message parsers in that order and returns the first hit.
 * Each parser returns null on blank, non-object or malformed JSON instead of throwing.
 */
@file:JvmName("PushClickBridgeKt")

package com.brinobex.elderly.general.push

import com.google.gson.JsonParser

internal const val TAG = "JPush"

/** 待跳转目标落盘键。 */
internal const val KEY_PENDING_PAGE = "jpush_pending_page"
internal const val KEY_PENDING_MESSAGE_ID = "jpush_pending_message_id"
internal const val KEY_PENDING_REMINDER_ID = "jpush_pending_reminder_id"
internal const val KEY_PENDING_FAMILY_STATUS = "jpush_pending_family_status"
internal const val KEY_PENDING_FAMILY_FAIL_REASON = "jpush_pending_family_fail_reason"

/** 重复回调/重复消费去重窗口（毫秒）。 */
internal const val DUPLICATE_WINDOW_MS = 1500L

/**
 * JSON field read by parsePushMessageId and reused for the family-generate report.
 */
const val PushMessageIdExtra = "message_id"
const val PushFamilyGenerateType = "family_generate"
const val PushFamilyGenerateStatusFailed = 3

/** 推送点击跳转页面标识。 */
const val PushPageReminder = "reminder"
const val PushPageAiFamilyGenerate = "ai_family_generate"
const val PushPageMessageDetail = "message_detail"
const val PushPageMessageList = "message_list"

/** 解析提醒推送（type=1）的 reminder_id。 */
fun parsePushReminderId(extrasJson: String?): Long? = runCatching {
    // A null string parses as empty, which is not an object, and any Gson exception becomes null
    // through runCatching.
    val extras = JsonParser.parseString(extrasJson.orEmpty())
        .takeIf { it.isJsonObject }?.asJsonObject ?: return@runCatching null
    // type must be the JSON number 1 or the string "1", since asString renders both as 1.
    val type = extras.get("type")?.takeIf { it.isJsonPrimitive }?.asString
    if (type != "1") return@runCatching null
    // The regex rejects zero, signs and leading zeros; an id past Long range still matches, but
    // toLongOrNull turns it into null.
    val id = extras.get("reminder_id")?.takeIf { it.isJsonPrimitive }?.asString
        ?.takeIf { it.matches(Regex("[1-9][0-9]*")) }
    id?.toLongOrNull()
}.getOrNull()

fun parsePushMessageId(extrasJson: String?): String? {
    val raw = extrasJson?.trim().orEmpty()
    if (raw.isBlank()) return null
    val obj = runCatching { JsonParser.parseString(raw) }.getOrNull()
        ?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    // A missing, non-primitive or blank value gives null, and surrounding whitespace is trimmed
    // from the result.
    return obj.get(PushMessageIdExtra)?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asString }.getOrNull() }?.trim()?.takeIf { it.isNotBlank() }
}

fun parsePushFamilyGenerate(extrasJson: String?): PushFamilyGenerateResult? {
    val raw = extrasJson?.trim().orEmpty()
    if (raw.isBlank()) return null
    val obj = runCatching { JsonParser.parseString(raw) }.getOrNull()
        ?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    val source = obj.get("source")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    /** type 或 source 任一为 family_generate 即视为家庭生成推送。 */
    if (type != PushFamilyGenerateType && source != PushFamilyGenerateType) return null
    // status accepts a number or numeric string; a missing or non-numeric value becomes 0, which
    // consumePendingTarget later treats as no family result.
    val status = obj.get("status")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull() ?: 0
    val failReason = obj.get("fail_reason")?.takeIf { it.isJsonPrimitive }?.asString
        ?.trim()?.takeIf { it.isNotBlank() }
    return PushFamilyGenerateResult(status = status, failReason = failReason)
}

/**
 * 一次解析推送点击目标（按优先级：提醒 > 家庭生成态 > 消息；均未命中 → null）。
 */
fun resolvePushClick(extrasJson: String?): PushClick? = when {
    // Order sets priority: extras with type 1 and a valid reminder_id count as a reminder even if
    // they also carry message_id. Each hit parses again to build its result, and the !! holds
    // because the same string parses the same way.
    parsePushReminderId(extrasJson) != null -> PushClick.Reminder(parsePushReminderId(extrasJson)!!)
    parsePushFamilyGenerate(extrasJson) != null -> PushClick.FamilyGenerate(parsePushFamilyGenerate(extrasJson)!!)
    parsePushMessageId(extrasJson) != null -> PushClick.Message(parsePushMessageId(extrasJson)!!)
    else -> null
}
