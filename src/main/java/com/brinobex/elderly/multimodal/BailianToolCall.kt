/*
 * Holds one parsed tool call: name, decoded and raw arguments, type and response ids.
 */
package com.brinobex.elderly.multimodal

data class BailianToolCall(
    val name: String,
    val arguments: Map<String, Any?>,
    val rawArguments: String,
    val type: String,
    val dialogId: String,
    val roundId: String,
    val requestId: String
)
