/*
 * Converts channel list, check and bind responses into ChannelCodeOption values and availability
 * flags, and prepares codes for display and submission. Every code is trimmed, and a blank code is
 * dropped at each step. List items become picker options. Scanned or checked codes become scan
 * options whose id is "scan:" plus the code. resolveScannedChannelCodeSelection merges a checked
 * scan into a matching picker entry.
 */
package com.brinobex.elderly.general.ui.channelcode

import com.brinobex.elderly.general.api.V2ChannelBindResponse
import com.brinobex.elderly.general.api.V2ChannelCheckResponse
import com.brinobex.elderly.general.api.V2ChannelListItem
import com.brinobex.elderly.general.api.V2ChannelListResponse

fun ChannelCodeOption.toSettingsChannelCodeText(): String {
    return displayName.trim()
}

const val CHANNEL_CODE_BIND_TYPE_UNKNOWN = 0
const val CHANNEL_CODE_BIND_TYPE_PICKER = 1
const val CHANNEL_CODE_BIND_TYPE_SCAN = 2

private const val CHANNEL_CODE_CHECK_STATUS_VALID = "valid"
private const val CHANNEL_CODE_CHECK_STATUS_DISABLED = "disabled"

/**
 * Returns null for an invalid option, so a code that did not check as valid is never submitted;
 * otherwise it returns the trimmed code, or null if that is blank.
 */
fun ChannelCodeOption.toSubmitChannelCode(): String? {
    if (!isValid) return null
    return channelCode.trim().takeIf { it.isNotBlank() }
}

/**
 * Uses the same rule as toSubmitChannelCode, so the backfilled text is the bare code and not the
 * display name with the promoter.
 */
fun ChannelCodeOption.toSubmitBackfillText(): String? {
    if (!isValid) return null
    return channelCode.trim().takeIf { it.isNotBlank() }
}

fun normalizeScannedChannelCode(rawContent: String?): String? {
    return rawContent?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Returns null for a null or blank scan; the display name is just the code because no promoter
 * name is known here.
 */
fun createScannedChannelCodeOption(rawContent: String?, isValid: Boolean): ChannelCodeOption? {
    val channelCode = normalizeScannedChannelCode(rawContent) ?: return null
    return ChannelCodeOption(
        id = "scan:$channelCode",
        channelCode = channelCode,
        displayName = channelCode,
        isValid = isValid,
        bindType = CHANNEL_CODE_BIND_TYPE_SCAN
    )
}

fun shouldShowChannelCodePicker(options: List<ChannelCodeOption>): Boolean {
    return options.isNotEmpty()
}

/**
 * A null flag in the response counts as false.
 */
fun V2ChannelListResponse.toChannelCodeAvailability(): ChannelCodeAvailability {
    return ChannelCodeAvailability(
        timeout = timeout == true,
        bound = bound == true
    )
}

fun V2ChannelBindResponse.toSettingsChannelCodeText(): String? {
    return channelCode
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

fun V2ChannelCheckResponse.isDisabledChannelCode(): Boolean {
    return status == CHANNEL_CODE_CHECK_STATUS_DISABLED
}

/**
 * The list position goes with each item so that an item without agencyId can still build its id;
 * skipped items do not shift the positions of later items.
 */
fun V2ChannelListResponse.toChannelCodeOptions(): List<ChannelCodeOption> {
    return list.orEmpty().mapIndexedNotNull { index, item ->
        item.toChannelCodeOption(index)
    }
}

private fun V2ChannelListItem.toChannelCodeOption(index: Int): ChannelCodeOption? {
    // An item with status 0 is dropped; every other kept item is marked valid.
    if (status == 0) return null

    val normalizedCode = channelCode?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return ChannelCodeOption(
        id = "picker:$normalizedCode:${agencyId ?: index}",
        channelCode = normalizedCode,
        displayName = buildChannelCodeDisplayText(normalizedCode, promoterName) ?: normalizedCode,
        isValid = true,
        bindType = CHANNEL_CODE_BIND_TYPE_PICKER
    )
}

fun V2ChannelCheckResponse.toChannelCodeOption(
    fallbackChannelCode: String?
): ChannelCodeOption? {
    val normalizedFallbackChannelCode = fallbackChannelCode
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    // The code from the response wins; the caller's fallback is used only when that code is null
    // or blank, and null is returned when both are.
    val normalizedCode = channelCode
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: normalizedFallbackChannelCode
        ?: return null

    // Any status other than "valid", including "disabled", gives an invalid option.
    val isValid = status == CHANNEL_CODE_CHECK_STATUS_VALID

    return ChannelCodeOption(
        id = "scan:$normalizedCode",
        channelCode = normalizedCode,
        displayName = buildChannelCodeDisplayText(normalizedCode, promoterName) ?: normalizedCode,
        isValid = isValid,
        bindType = CHANNEL_CODE_BIND_TYPE_SCAN
    )
}

fun resolveScannedChannelCodeSelection(
    options: List<ChannelCodeOption>,
    checkedOption: ChannelCodeOption
): ChannelCodeOption {
    // When a picker option has the same code, its displayName is kept while id, validity and
    // bindType come from the check; otherwise the checked option is returned unchanged.
    return options.firstOrNull { it.channelCode == checkedOption.channelCode }
        ?.copy(
            id = checkedOption.id,
            isValid = checkedOption.isValid,
            bindType = checkedOption.bindType
        )
        ?: checkedOption
}

fun buildChannelCodeDisplayText(
    channelCode: String?,
    promoterName: String?
): String? {
    val normalizedCode = channelCode?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val normalizedPromoterName = promoterName?.trim()?.takeIf { it.isNotBlank() }
        ?: return normalizedCode
    // For code "A1" and promoter "P" the result is A1（P）, with full-width brackets; a blank
    // promoter gives just A1.
    return "$normalizedCode（$normalizedPromoterName）"
}
