/*
 * Gson model of an event feed response: feed items, user info and recommended activities, each
 * null when absent from the JSON.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class EventFeedData(
    val items: List<EventFeedItemData>? = null,
    @SerializedName("user_info") val userInfo: UserInfo? = null,
    @SerializedName("recommend_activities") val recommendActivities: List<EventFeedItemData>? = null,
)
