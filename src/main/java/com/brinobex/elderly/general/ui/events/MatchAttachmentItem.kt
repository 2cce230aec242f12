/*
 * An immutable value that holds an attachment's url, display name and type label.
 */
package com.brinobex.elderly.general.ui.events

data class MatchAttachmentItem(
    val url: String,
    val name: String,
    val typeLabel: String
)
