/*
 * Tells apart the two kinds of event-centre entries: matches and activities.
 */
package com.brinobex.elderly.general.ui.events

enum class EventCenterItemType {
    Match,
    Activity
}
