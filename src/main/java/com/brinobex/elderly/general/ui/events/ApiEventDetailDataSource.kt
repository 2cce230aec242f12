/*
 * Singleton EventDetailDataSource backed by ApiService. Activity and match details are fetched by
 * id from separate endpoints, then both are converted to the shared EventFeedItemData shape
 * through toEventFeedItemData.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.EventFeedItemData

internal object ApiEventDetailDataSource : EventDetailDataSource {
    override suspend fun loadActivityDetail(activityId: Int): EventFeedItemData {
        return ApiService.getActivityDetail(activityId).toEventFeedItemData()
    }

    override suspend fun loadMatchDetail(matchId: Int): EventFeedItemData {
        return ApiService.getMatchDetail(matchId).toEventFeedItemData()
    }
}
