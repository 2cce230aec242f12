// The moments, messages and time-record paths on the stand-in backend: the moments summary, the
// monthly activity album and the team albums (paged), the share report, the message list (unread
// or all, paged) with read-and-detail, and the time record's memories (paged). Data under seed key
// "moments"; message and memory times are hours or days before now. A share report raises the
// album's share count; reading a message takes it out of the user's unread list. Photos are served
// as placeholder PNG files and videos as the placeholder video, without a token.
package com.brinobex.elderly.backend

import com.brinobex.elderly.backend.EventsArea.Companion.media
import com.brinobex.elderly.backend.EventsArea.Companion.now
import com.brinobex.elderly.backend.EventsArea.Companion.placeholderPng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse

class MomentsArea(private val backend: StandInBackend) {
    private val seed = backend.seed["moments"].asJsonObject
    private val activityPhotos = seed["activity_photos"].asJsonArray.map { it.asJsonObject }
    private val matchPhotos = seed["match_photos"].asJsonArray.map { it.asJsonObject }
    private val messages = seed["messages"].asJsonArray.map { it.asJsonObject }.sortedBy { it["hours_ago"].asInt }
    private val memories = seed["memories"].asJsonArray.map { it.asJsonObject }.sortedBy { it["days_ago"].asInt }

    /** Share counts by "activity:<month>" and "match:<photo id>". */
    private val shareCounts = ConcurrentHashMap<String, Int>()
    /** The message ids each user has read, by user id. */
    private val readMessages = ConcurrentHashMap<Long, MutableSet<Long>>()

    init {
        seed["activity_share_counts"].asJsonObject.entrySet().forEach { (month, count) -> shareCounts["activity:$month"] = count.asInt }
        matchPhotos.forEach { shareCounts["match:${it["id"].asInt}"] = it["share_count"].asInt }
        val paths = activityPhotos.map { it["img"].asString } +
            matchPhotos.flatMap { listOf(it["cover"].asString) + it["photos"].asJsonArray.map { p -> p.asString } } +
            messages.flatMap { it["img"].asJsonArray.map { p -> p.asString } } +
            memories.flatMap { it["image_urls"]?.asJsonArray?.map { p -> p.asString }.orEmpty() + listOfNotNull(it["video_cover_url"]?.asString) }
        paths.forEach { backend.files[it] = placeholderPng(it) }
        memories.mapNotNull { it["video_url"]?.asString }.forEach { backend.files[it] = backend.placeholderVideo }
    }

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path) {
        "/api/elder/v3/photos" -> backend.ok(summary())
        "/api/elder/v3/activity-photos" -> backend.ok(activityPage(call.body))
        "/api/elder/v3/match-photos" -> backend.ok(paged(call.body, matchPhotos.map(::matchItem)))
        "/api/elder/v3/share/report" -> shareReport(call.body)
        "/api/elder/v4/messages" -> backend.ok(messagePage(call))
        "/api/elder/v3/messages/read" -> messages.firstOrNull { it["message_id"].asLong == call.body["message_id"]?.asLong }
            ?.let { message ->
                readMessages.getOrPut(call.user.id) { ConcurrentHashMap.newKeySet() } += message["message_id"].asLong
                backend.ok(messageItem(message, call.user.id))
            } ?: backend.envelope(404, "消息不存在", null)
        "/api/elder/v6/memories" -> backend.ok(paged(call.body, memories.map(::memoryItem)).apply {
            addProperty("has_more", get("page").asInt * get("page_size").asInt < memories.size)
        })
        else -> null
    }

    private fun latestMonth() = activityPhotos.maxOf { it["month"].asString }

    private fun summary() = JsonObject().apply {
        val month = latestMonth()
        val photos = activityPhotos.filter { it["month"].asString == month }
        add("activity", JsonObject().apply {
            addProperty("month", month)
            addProperty("total", photos.size)
            addProperty("share_count", shareCounts["activity:$month"] ?: 0)
            add("items", JsonArray().apply { photos.forEach { add(activityItem(it)) } })
        })
        add("match", JsonObject().apply {
            addProperty("total", matchPhotos.size)
            add("items", JsonArray().apply { matchPhotos.forEach { add(matchItem(it)) } })
        })
    }

    private fun activityPage(body: JsonObject): JsonObject {
        val month = body["month"]?.asString ?: latestMonth()
        return paged(body, activityPhotos.filter { it["month"].asString == month }.map(::activityItem)).apply {
            addProperty("latest_month", month)
            addProperty("share_count", shareCounts["activity:$month"] ?: 0)
        }
    }

    private fun activityItem(photo: JsonObject) = photo.deepCopy().apply { addProperty("img", backend.url + photo["img"].asString) }

    private fun matchItem(photo: JsonObject) = photo.deepCopy().apply {
        addProperty("cover", backend.url + photo["cover"].asString)
        add("photos", backend.media(photo["photos"]))
        addProperty("share_count", shareCounts["match:${photo["id"].asInt}"] ?: 0)
    }

    private fun shareReport(body: JsonObject): MockResponse {
        val type = body["type"]?.asString.orEmpty()
        val key = when (type) {
            "activity" -> body["month"]?.asString?.let { "activity:$it" }
            "match" -> body["photo_id"]?.asInt?.takeIf { id -> matchPhotos.any { it["id"].asInt == id } }?.let { "match:$it" }
            else -> null
        } ?: return backend.envelope(400, "分享对象无效", null)
        val count = shareCounts.merge(key, 1, Int::plus)
        return backend.ok(JsonObject().apply {
            addProperty("type", type)
            body["month"]?.let { add("month", it) }
            body["photo_id"]?.let { add("photo_id", it) }
            addProperty("share_count", count)
        })
    }

    private fun messagePage(call: StandInBackend.Call): JsonObject {
        val all = messages.map { messageItem(it, call.user.id) }
        val unread = all.filterNot { it["is_read"].asBoolean }
        return paged(call.body, if (call.body["unread"]?.asInt == 1) unread else all).apply {
            addProperty("unread_count", unread.size)
        }
    }

    private fun messageItem(message: JsonObject, userId: Long) = JsonObject().apply {
        listOf("message_id", "title", "type", "content", "agency_name").forEach { add(it, message[it]) }
        add("img", backend.media(message["img"]))
        addProperty("is_read", message["read"]?.asBoolean == true || readMessages[userId]?.contains(message["message_id"].asLong) == true)
        addProperty("created_at", now().minusHours(message["hours_ago"].asLong).format(FORMAT))
    }

    private fun memoryItem(memory: JsonObject) = JsonObject().apply {
        listOf("id", "memory_code", "author_name", "content").forEach { add(it, memory[it]) }
        val images = memory["image_urls"]?.let { backend.media(it) } ?: JsonArray()
        add("image_urls", images)
        addProperty("image_count", images.size())
        memory["video_url"]?.let { addProperty("video_url", backend.url + it.asString) }
        memory["video_cover_url"]?.let { addProperty("video_cover_url", backend.url + it.asString) }
        addProperty("video_number", if (memory.has("video_url")) 1 else 0)
        addProperty("publish_time", now().toLocalDate().minusDays(memory["days_ago"].asLong).atTime(memory["hour"].asInt, 0).format(FORMAT))
        addProperty("viewed", false)
    }

    /** One page of [items] by the request's page and page_size, with the paging counters. */
    private fun paged(body: JsonObject, items: List<JsonObject>): JsonObject {
        val page = body["page"]?.asInt?.coerceAtLeast(1) ?: 1
        val size = body["page_size"]?.asInt?.coerceAtLeast(1) ?: 10
        return JsonObject().apply {
            addProperty("total", items.size)
            addProperty("page", page)
            addProperty("page_size", size)
            add("items", JsonArray().apply { items.drop((page - 1) * size).take(size).forEach(::add) })
        }
    }

    private companion object {
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
