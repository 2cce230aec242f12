/*
 * Two suspending lookups, each of which returns a single activity or match by id as an
 * EventFeedItemData.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedItemData

interface EventDetailDataSource {
    suspend fun loadActivityDetail(activityId: Int): EventFeedItemData
    suspend fun loadMatchDetail(matchId: Int): EventFeedItemData
}
