/*
 * How a session takes the user's speech; the default config uses PUSH_TO_TALK.
 */
package com.brinobex.elderly.multimodal

enum class MultimodalInteractionMode {
    PUSH_TO_TALK,
    TAP_TO_TALK,
    DUPLEX,
}
