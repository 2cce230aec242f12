/*
 * Holds one feed screen's state: the chosen category, its items, separate recommendations and
 * optional user info, with loading and error flags. The defaults give an empty, idle feed under
 * the All category.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedItemData
import com.brinobex.elderly.general.api.UserInfo

data class EventCenterV2FeedState(
    val category: EventCenterCategory = EventCenterCategory.All,
    val items: List<EventFeedItemData> = emptyList(),
    val recommendations: List<EventFeedItemData> = emptyList(),
    val userInfo: UserInfo? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
