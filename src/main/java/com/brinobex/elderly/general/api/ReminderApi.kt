/*
 * Suspending reminder calls that post JSON and unwrap the response envelope into typed data.
 */
package com.brinobex.elderly.general.api

import kotlin.reflect.javaType
import kotlin.reflect.typeOf

import rxhttp.toAwait
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

@OptIn(ExperimentalStdlibApi::class)
object ReminderApi {

    /**
     * Fetches one page with a fixed page_size of 100; fetchReminderSnapshot can call this once per
     * page.
     */
    suspend fun getPage(page: Int): ReminderPageData =
        RxHttp.postJson("/api/elder/v6/reminders")
            .add("page", page)
            .add("page_size", 100)
            .toAwait(BaseRxHttp.wrapResponseParser<ReminderPageData>(typeOf<ReminderPageData>().javaType))
            .await()

    /**
     * Looks up a single reminder by id.
     */
    suspend fun getDetail(id: Long): ServerReminder =
        RxHttp.postJson("/api/elder/v6/reminders/detail")
            .add("id", id)
            .toAwait(BaseRxHttp.wrapResponseParser<ServerReminder>(typeOf<ServerReminder>().javaType))
            .await()

    suspend fun syncPushTasks(ids: List<Long>): ReminderSyncData {
        // Throws IllegalArgumentException before any request for an empty list, more than 200 ids,
        // or any id that isn't positive.
        require(ids.isNotEmpty() && ids.size <= 200 && ids.all { it > 0L }) { "提醒同步 ID 无效" }
        return RxHttp.postJson("/api/elder/v6/reminders/sync")
            .add("ids", ids)
            .toAwait(BaseRxHttp.wrapResponseParser<ReminderSyncData>(typeOf<ReminderSyncData>().javaType))
            .await()
    }
}
