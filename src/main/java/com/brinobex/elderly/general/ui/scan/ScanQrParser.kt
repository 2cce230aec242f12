/*
 * Classifies raw scanned text: any match_id key gives match sign-in with the untrimmed text, else
 * a positive team id gives team join, else null; match is checked first.
 */
package com.brinobex.elderly.general.ui.scan

private const val MAX_QR_CODE_LENGTH = 4096

private val MATCH_ID_PATTERNS = listOf(
    Regex("""[?&]match_id=""", RegexOption.IGNORE_CASE),
    Regex(""""match_id"\s*:""", RegexOption.IGNORE_CASE)
)

private val TEAM_ID_PATTERNS = listOf(
    Regex("""[?&](?:tid|team_id|id)=(\d+)""", RegexOption.IGNORE_CASE),
    Regex(""""(?:tid|team_id|id)"\s*:\s*(\d+)""", RegexOption.IGNORE_CASE)
)

internal fun parseScanAction(raw: String?): ScanAction? {
    val value = raw.orEmpty()
    val stripped = value.trim()
    // Length is measured before trimming, so 4097 characters fail even when padded with spaces.
    if (stripped.isEmpty() || value.length > MAX_QR_CODE_LENGTH) return null

    if (isMatchSignInQr(stripped)) return ScanAction.MatchSignIn(value)

    parseTeamLeaderId(stripped)?.let { return ScanAction.TeamJoin(it) }

    return null
}

private fun isMatchSignInQr(value: String): Boolean {
    return MATCH_ID_PATTERNS.any { it.containsMatchIn(value) }
}

private fun parseTeamLeaderId(value: String): Int? {
    // A bare number like "42" returns 42; "0" falls to the patterns, which then match nothing.
    value.toIntOrNull()?.takeIf { it > 0 }?.let { return it }

    // The first pattern yielding a number decides; a non-positive id is rejected.
    for (pattern in TEAM_ID_PATTERNS) {
        val id = pattern.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: continue
        return id.takeIf { it > 0 }
    }
    return null
}
