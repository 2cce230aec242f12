/*
 * Singleton EventCenterV2DataSource that fetches the event feed from ApiService, passing the kind
 * string through unchanged.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.EventFeedData

internal object ApiEventCenterV2DataSource : EventCenterV2DataSource {
    override suspend fun load(kind: String): EventFeedData {
        return ApiService.getEventFeed(kind = kind)
    }
}
