/*
 * Names the three actions a card's button can lead to: detail, register or ranking.
 */
package com.brinobex.elderly.general.ui.events

enum class EventCenterV2Action {
    Detail,
    Register,
    Ranking
}
