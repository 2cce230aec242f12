/*
 * Each category pairs a display label with the kind string used for API requests.
 */
package com.brinobex.elderly.general.ui.events

enum class EventCenterCategory(val text: String, val apiKind: String) {
    Activity("活动", "activity"),
    Match("赛事", "match"),
    All("全部", "all"),
}
