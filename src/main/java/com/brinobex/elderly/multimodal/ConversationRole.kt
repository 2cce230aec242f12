/*
 * Tells whether a conversation message came from the user or the assistant.
 */
package com.brinobex.elderly.multimodal

enum class ConversationRole {
    USER,
    ASSISTANT,
}
