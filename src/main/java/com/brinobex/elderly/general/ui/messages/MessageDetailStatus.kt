/*
 * Tracks whether message detail is loading, shown, or failed to load.
 */
package com.brinobex.elderly.general.ui.messages

enum class MessageDetailStatus {
    Loading,
    Content,
    LoadFailed,
}
