/*
 * Connection and dialog stages that a multimodal session reports to its listeners.
 */
package com.brinobex.elderly.multimodal

enum class MultimodalConnectionState {
    DISCONNECTED,
    CONNECTING,
    READY,
    LISTENING,
    THINKING,
    RESPONDING,
    ERROR,
}
