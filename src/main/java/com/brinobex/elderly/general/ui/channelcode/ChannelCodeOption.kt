/*
 * Holds one picked or scanned channel code; bindType says where it came from and defaults to the
 * picker.
 */
package com.brinobex.elderly.general.ui.channelcode

data class ChannelCodeOption(
    val id: String,
    val channelCode: String,
    val displayName: String,
    val isValid: Boolean,
    val bindType: Int = CHANNEL_CODE_BIND_TYPE_PICKER
)
