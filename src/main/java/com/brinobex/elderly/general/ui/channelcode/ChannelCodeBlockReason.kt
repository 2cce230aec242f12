/*
 * The two reasons ChannelCodeAvailability can report for blocking a channel code edit.
 */
package com.brinobex.elderly.general.ui.channelcode

enum class ChannelCodeBlockReason {
    Timeout,
    Bound
}
