/*
 * Turns the timeout and bound flags into an edit permission and a block reason; when both flags
 * are set, Bound is reported.
 */
package com.brinobex.elderly.general.ui.channelcode

data class ChannelCodeAvailability(
    val timeout: Boolean = false,
    val bound: Boolean = false
) {
    val canEdit: Boolean
        get() = !timeout && !bound

    val blockReason: ChannelCodeBlockReason?
        get() = when {
            bound -> ChannelCodeBlockReason.Bound
            timeout -> ChannelCodeBlockReason.Timeout
            else -> null
        }
}
