/*
 * Loads one event feed, chosen by a kind string, through a suspending call.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedData

interface EventCenterV2DataSource {
    suspend fun load(kind: String): EventFeedData
}
