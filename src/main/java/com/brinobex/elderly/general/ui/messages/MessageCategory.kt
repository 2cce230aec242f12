/*
 * Coarse grouping that each MessageApiType entry maps onto.
 */
package com.brinobex.elderly.general.ui.messages

enum class MessageCategory {
    Broadcast,
    Captain,
    HealthGoal,
    System,
}
