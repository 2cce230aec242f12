/*
 * Exposes markStartupHandled of one AnnouncementSessionStore as a one-argument function, so
 * callers can mark a startup key handled while knowing only the function type.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementSessionStore


internal class MarkStartupHandledFunction(
    private val receiver: AnnouncementSessionStore,
) : (String) -> Unit {
    override fun invoke(key: String) {
        (receiver as AnnouncementSessionStore).markStartupHandled(key)
    }
}
