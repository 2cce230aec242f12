/*
 * Holds one health suggestion with a title, its content text and an integer order.
 */
package com.brinobex.elderly.general.ui.health

data class HealthSuggestion(
    val order: Int,
    val title: String,
    val content: String
)
