/*
 * Represents the events a streamed chat reply can produce: metadata, one text token, a normal
 * finish, or an interrupted finish that carries the same done data.
 */
package com.brinobex.elderly.general.api

sealed interface ElderlyChatStreamEvent {
    data class Meta(val data: ElderlyChatMetaData) : ElderlyChatStreamEvent

    data class Token(val content: String) : ElderlyChatStreamEvent

    data class Done(val data: ElderlyChatDoneData) : ElderlyChatStreamEvent

    data class Interrupted(val data: ElderlyChatDoneData) : ElderlyChatStreamEvent
}
