/*
 * A chat entry; createdAtMillis defaults to the wall-clock time at construction.
 */
package com.brinobex.elderly.multimodal

data class ConversationMessage(
    val id: String,
    val role: ConversationRole,
    val text: String,
    val isFinal: Boolean,
    val audioDurationSeconds: Int? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
