/*
 * Exposes markStartupHandled of one AnnouncementSessionStore as a one-argument function, so
 * callers can mark a startup key handled while knowing only the function type.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementSessionStore

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class MarkStartupHandledFunction(
    receiver: AnnouncementSessionStore,
) : FunctionReferenceImpl(1, receiver, AnnouncementSessionStore::class.java, "markStartupHandled", "markStartupHandled(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(key: String) {
        (receiver as AnnouncementSessionStore).markStartupHandled(key)
    }
}
