// The reminders' paths on the stand-in backend: v6/reminders (paged list), reminders/detail and
// reminders/sync, over each user's reminders in memory. A new user starts with the daily reminders
// under seed key "reminders"; the chat that creates and removes reminders on the real server is
// stood for by [add] and [remove]. Sync aligns the given ids: a passed one-off is done (status 3),
// a passed daily one moves to its next time, an unknown id counts as removed. Each reminder carries
// the voice it is spoken in (seed key "reminder_voice": voice_type, platform, param).
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.MockResponse

class ReminderArea(private val backend: StandInBackend) {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val nextId = AtomicLong(5000)
    private val byUser = ConcurrentHashMap<Long, MutableList<JsonObject>>()

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path) {
        "/api/elder/v6/reminders" -> page(call)
        "/api/elder/v6/reminders/detail" -> reminders(call.user).firstOrNull { it["id"].asLong == call.body["id"]?.asLong }
            ?.let { backend.ok(it) } ?: backend.envelope(404, "提醒不存在", null)
        "/api/elder/v6/reminders/sync" -> sync(call)
        else -> null
    }

    /** The user asked the chat for a reminder: a one-off at [at], or daily from [at] on. */
    fun add(phone: String, content: String, at: LocalDateTime, daily: Boolean = false): Long =
        reminder(content, at, daily).also { reminders(user(phone)) += it }["id"].asLong

    /** The user asked the chat to delete reminder [id]. */
    fun remove(phone: String, id: Long) {
        reminders(user(phone)).removeIf { it["id"].asLong == id }
    }

    private fun user(phone: String) = backend.userByPhone(phone)!!

    private fun reminders(user: StandInBackend.User) = byUser.getOrPut(user.id) {
        backend.seed["reminders"].asJsonArray.map { seeded ->
            val time = LocalTime.parse(seeded.asJsonObject["time"].asString)
            val today = LocalDateTime.now(zone).with(time)
            reminder(seeded.asJsonObject["content"].asString,
                if (today.isAfter(LocalDateTime.now(zone))) today else today.plusDays(1), daily = true)
        }.toCollection(CopyOnWriteArrayList())
    }

    private fun reminder(content: String, at: LocalDateTime, daily: Boolean) = JsonObject().apply {
        addProperty("id", nextId.incrementAndGet())
        addProperty("content", content)
        addProperty("broadcast_text", content)
        addProperty("repeat", if (daily) 1 else 0)
        if (daily) addProperty("repeat_type", "daily")
        addProperty("remind_at", format.format(at))
        addProperty("status", 1)
        backend.seed["reminder_voice"].asJsonObject.entrySet().forEach { (key, value) -> add(key, value) }
    }

    private fun page(call: StandInBackend.Call): MockResponse {
        val page = call.body["page"]?.asInt ?: 1
        val size = call.body["page_size"]?.asInt ?: 20
        val all = reminders(call.user).filter { it["status"].asInt != 3 }
        val items = all.drop((page - 1) * size).take(size)
        return backend.ok(JsonObject().apply {
            addProperty("total", all.size)
            addProperty("page", page)
            addProperty("page_size", size)
            add("items", JsonArray().apply { items.forEach(::add) })
            addProperty("has_more", page * size < all.size)
        })
    }

    private fun sync(call: StandInBackend.Call): MockResponse {
        var created = 0
        var advanced = 0
        var removed = 0
        val now = LocalDateTime.now(zone)
        val list = reminders(call.user)
        call.body["ids"]?.asJsonArray?.map { it.asLong }?.forEach { id ->
            val reminder = list.firstOrNull { it["id"].asLong == id && it["status"].asInt != 3 }
            val at = reminder?.let { LocalDateTime.parse(it["remind_at"].asString, format) }
            when {
                reminder == null || at == null -> removed++
                at.isAfter(now) -> created++
                reminder["repeat"].asInt == 0 -> { reminder.addProperty("status", 3); removed++ }
                else -> {
                    var next: LocalDateTime = at
                    while (!next.isAfter(now)) next = next.plusDays(1)
                    reminder.addProperty("remind_at", format.format(next))
                    advanced++
                }
            }
        }
        return backend.ok(JsonObject().apply {
            addProperty("created", created)
            addProperty("advanced", advanced)
            addProperty("removed", removed)
        })
    }
}
