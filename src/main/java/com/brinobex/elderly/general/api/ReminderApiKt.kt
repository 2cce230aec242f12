/*
 * Pages through the fetcher until has_more is false, merging all items.
 */
@file:JvmName("ReminderApiKt")

package com.brinobex.elderly.general.api

suspend fun fetchReminderSnapshot(fetch: suspend (page: Int) -> ReminderPageData): List<ServerReminder> {
    val all = mutableListOf<ServerReminder>()
    var page = 1
    while (true) {
        val response = fetch(page)
        all.addAll(response.items)
        if (!response.hasMore) break
        // Stops an endless loop when a page is empty yet reports more.
        check(response.items.isNotEmpty()) { "提醒分页为空但 has_more 为 true" }
        page++
    }
    // Keeps the first item per id and drops status 3.
    return all.distinctBy { it.id }.filter { it.status != 3 }
}
