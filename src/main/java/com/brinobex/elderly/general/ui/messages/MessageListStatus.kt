/*
 * The four display states a message list can be in.
 */
package com.brinobex.elderly.general.ui.messages

enum class MessageListStatus {
    Loading,
    Content,
    Empty,
    LoadFailed,
}
