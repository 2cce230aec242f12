/*
 * Shared helpers for the elderly chat API that parse a chat-history response and validate user
 * ids. Parsing succeeds only on code 0 with data present and throws ElderlyChatServiceException
 * otherwise. The id check trims the input and accepts only ASCII digits.
 */
package com.brinobex.elderly.general.api

import com.blankj.utilcode.util.GsonUtils
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

internal fun parseChatHistoryResponse(raw: String): ElderlyChatHistoryData {
    val result = GsonUtils.fromJson(raw, ChatHistoryResponse::class.java)
        ?: throw ElderlyChatServiceException(message = "读取对话历史失败：响应为空")
    // Any non-zero code or missing data fails, and the exception keeps the server's message, code,
    // requestId and stage.
    if (result.code != 0 || result.data == null) {
        throw ElderlyChatServiceException(
            message = result.message ?: "读取对话历史失败",
            code = result.code,
            requestId = result.requestId,
            stage = result.stage
        )
    }
    return result.data
}

@OptIn(ExperimentalContracts::class)
internal fun requireElderlyAiUserId(userId: String?): String {
    // Callers may treat userId as non-null once validation has passed.
    contract { returns() implies (userId != null) }
    val normalized = userId?.trim().orEmpty()
    // For example, " 123 " returns "123", while null, blank or "12a" throws
    // IllegalArgumentException.
    require(normalized.isNotEmpty() && normalized.all { it in '0'..'9' }) {
        "缺少有效的数字老人ID，请重新登录后重试"
    }
    return normalized
}
