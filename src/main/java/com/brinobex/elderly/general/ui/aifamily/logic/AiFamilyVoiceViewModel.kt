/*
 * Helpers for generation polling and little-endian output. One decides when a queued job has
 * waited long enough to show a notice, one classifies a poll as finished or pending, and two write
 * integers low byte first.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import java.io.DataOutputStream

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
