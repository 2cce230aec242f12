/*
 * Picks between two list views: unread messages only, or every message.
 */
package com.brinobex.elderly.general.ui.messages

enum class MessageListFilter {
    Unread,
    All,
}
