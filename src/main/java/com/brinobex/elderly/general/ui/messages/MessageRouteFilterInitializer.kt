/*
 * Gives the route's initial unread filter only once. The first consume call decides, and every
 * later call returns null.
 */
package com.brinobex.elderly.general.ui.messages

internal class MessageRouteFilterInitializer {
    private var consumed = false

    fun consume(initialUnread: Boolean): MessageListFilter? {
        if (consumed) return null
        consumed = true
        return if (initialUnread) MessageListFilter.Unread else null
    }
}
