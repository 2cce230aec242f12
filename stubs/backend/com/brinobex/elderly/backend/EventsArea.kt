// The events area's paths on the stand-in backend: the event feed (kind, type, keyword, filter),
// activity detail, register, cancel and my registrations, match detail, ranking and sign-in, and
// the team join preview and join. Data under seed key "events": times are days from today,
// so an activity stays open for registration whenever the tests run. Registrations
// and team memberships live in memory: a registration changes the feed, the detail and my
// registrations, and an activity whose count reaches max_num is full. Cover images and match
// attachments are served as files (placeholder PNGs and a small PDF), without a token.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import mockwebserver3.MockResponse

class EventsArea(private val backend: StandInBackend) {
    private val seed = backend.seed["events"].asJsonObject
    private val activities = seed["activities"].asJsonArray.map { it.asJsonObject }
    private val matches = seed["matches"].asJsonArray.map { it.asJsonObject }
    private val teams = matches.flatMap { match -> match["teams"].asJsonArray.map { it.asJsonObject to match } }

    private data class Registration(val id: Int, val userId: Long, val activityId: Int, val at: String)

    private val registrations = ConcurrentHashMap<Pair<Long, Int>, Registration>()
    private val nextRegistrationId = AtomicInteger(0)
    /** The team each user joined, by user id. */
    private val memberships = ConcurrentHashMap<Long, Int>()
    private val signIns = ConcurrentHashMap<Pair<Long, Int>, String>()

    init {
        (activities.flatMap { it["img"].asJsonArray } + matches.flatMap { it["cover"].asJsonArray })
            .forEach { backend.files[it.asString] = placeholderPng(it.asString) }
        matches.flatMap { it["attachments"].asJsonArray }
            .forEach { backend.files[it.asString] = "%PDF-1.4\n% ${it.asString}\n%%EOF\n".toByteArray() }
    }

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path) {
        "/api/elder/v1/feed/list" -> backend.ok(feed(call))
        "/api/elder/v2/activity/detail" -> activity(call.body.int("activity_id"))
            ?.let { backend.ok(activityItem(it, call.user.id)) } ?: backend.envelope(404, "活动不存在", null)
        "/api/elder/v1/activity/register" -> register(call)
        "/api/elder/v1/activity/cancel" -> cancel(call)
        "/api/elder/v1/activity/my-registrations" -> backend.ok(myRegistrations(call.user.id))
        "/api/elder/v2/match/detail" -> match(call.body.int("match_id"))
            ?.let { backend.ok(matchDetail(it, call.user.id)) } ?: backend.envelope(404, "赛事不存在", null)
        "/api/elder/v2/match/ranking" -> match(call.body.int("match_id"))
            ?.let { backend.ok(ranking(it, call.user.id)) } ?: backend.envelope(404, "赛事不存在", null)
        "/api/elder/v2/match/signin" -> signIn(call)
        "/api/elder/v1/team/join-info" -> team(call.body.int("tid"))
            ?.let { (team, match) -> backend.ok(joinInfo(team, match)) } ?: backend.envelope(404, "队伍不存在", null)
        "/api/elder/v1/team/join" -> join(call)
        else -> null
    }

    private fun feed(call: StandInBackend.Call): JsonObject {
        val userId = call.user.id
        val kind = call.body.str("kind") ?: "all"
        val type = call.body.str("type")
        val keyword = call.body.str("keyword")?.trim().orEmpty()
        val filter = call.body.str("filter") ?: "all"
        val all = activities.map { activityItem(it, userId) } + matches.map { matchItem(it, userId) }
        val items = all.filter { item ->
            (kind == "all" || item.str("kind") == kind) &&
                (type.isNullOrBlank() || item.str("type") == type || item.str("type_name") == type) &&
                (keyword.isEmpty() || listOf("name", "content", "address").any { item.str(it).orEmpty().contains(keyword) }) &&
                (filter != "joined" || item["joined"].asBoolean)
        }
        return JsonObject().apply {
            add("items", JsonArray().apply { items.forEach(::add) })
            add("user_info", call.user.profile)
            add("recommend_activities", JsonArray().apply {
                activities.filter { it["recommend"].asBoolean }.forEach { add(activityItem(it, userId)) }
            })
        }
    }

    private fun activityItem(activity: JsonObject, userId: Long): JsonObject {
        val id = activity["id"].asInt
        val num = activity["num"].asInt + registrations.values.count { it.activityId == id }
        val max = activity["max_num"].asInt
        val joined = registrations.containsKey(userId to id)
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("kind", "activity")
            copy(activity, this, "type", "type_name", "name", "content", "voice_text", "address", "publisher")
            add("img", backend.media(activity["img"]))
            addTimes(activity, this)
            addProperty("status", 1)
            addProperty("num", num)
            addProperty("max_num", max)
            addProperty("remain_num", if (max > 0) (max - num).coerceAtLeast(0) else 0)
            addProperty("apply_status", if (max > 0 && num >= max) "full" else "open")
            addProperty("joined", joined)
        }
    }

    private fun matchItem(match: JsonObject, userId: Long): JsonObject = JsonObject().apply {
        addProperty("id", match["id"].asInt)
        addProperty("kind", "match")
        copy(match, this, "type", "type_name", "name", "content", "address", "status")
        add("attachments", backend.media(match["attachments"]))
        add("img", backend.media(match["cover"]))
        addTimes(match, this)
        add("teams", teamList(match))
        addProperty("participants", match["teams"].asJsonArray.sumOf { it.asJsonObject["members"].asInt })
        addProperty("joined", myTeam(match, userId) != null)
    }

    private fun matchDetail(match: JsonObject, userId: Long): JsonObject = matchItem(match, userId).apply {
        remove("img")
        remove("kind")
        add("cover", backend.media(match["cover"]))
        addProperty("team_count", match["teams"].asJsonArray.size())
    }

    private fun teamList(match: JsonObject) = JsonArray().apply {
        match["teams"].asJsonArray.map { it.asJsonObject }.forEach { team ->
            add(JsonObject().apply {
                addProperty("id", team["id"].asInt)
                addProperty("name", team["name"].asString)
                addProperty("captain_name", team["captain_name"].asString)
                addProperty("ousers_count", team["members"].asInt + memberships.values.count { it == team["id"].asInt })
            })
        }
    }

    private fun ranking(match: JsonObject, userId: Long): JsonObject {
        val mine = myTeam(match, userId)?.get("id")?.asInt
        val rows = match["teams"].asJsonArray.map { it.asJsonObject }
            .sortedByDescending { it["points"].asInt }
            .mapIndexed { index, team ->
                JsonObject().apply {
                    addProperty("rank", index + 1)
                    addProperty("team_id", team["id"].asInt)
                    addProperty("team_name", team["name"].asString)
                    addProperty("community", team["community"].asString)
                    addProperty("points", team["points"].asInt)
                    addProperty("is_mine", team["id"].asInt == mine)
                }
            }
        return JsonObject().apply {
            addProperty("match_id", match["id"].asInt)
            addProperty("match_name", match["name"].asString)
            addProperty("team_count", rows.size)
            add("list", JsonArray().apply { rows.forEach(::add) })
            add("my_team", rows.firstOrNull { it["is_mine"].asBoolean })
        }
    }

    private fun register(call: StandInBackend.Call): MockResponse {
        val activity = activity(call.body.int("activity_id")) ?: return backend.envelope(404, "活动不存在", null)
        val item = activityItem(activity, call.user.id)
        val now = now()
        val key = call.user.id to item["id"].asInt
        return when {
            item["joined"].asBoolean -> backend.envelope(400, "您已报名该活动", null)
            now.isBefore(time(activity, "apply_start_days", 0)) -> backend.envelope(400, "报名尚未开始", null)
            now.isAfter(time(activity, "apply_end_days", 1)) -> backend.envelope(400, "报名已截止", null)
            item["max_num"].asInt > 0 && item["num"].asInt >= item["max_num"].asInt -> backend.envelope(400, "名额已满", null)
            else -> {
                val registration = Registration(nextRegistrationId.incrementAndGet(), call.user.id, key.second, now.format(FORMAT))
                registrations[key] = registration
                backend.ok(JsonObject().apply {
                    addProperty("id", registration.id)
                    addProperty("activity_id", registration.activityId)
                })
            }
        }
    }

    private fun cancel(call: StandInBackend.Call): MockResponse {
        val registration = registrations.remove(call.user.id to call.body.int("activity_id"))
            ?: return backend.envelope(400, "未找到报名记录", null)
        return backend.ok(JsonObject().apply {
            addProperty("id", registration.id)
            addProperty("activity_id", registration.activityId)
        })
    }

    private fun myRegistrations(userId: Long) = JsonArray().apply {
        registrations.values.filter { it.userId == userId }.sortedByDescending { it.id }.forEach { registration ->
            val activity = activityItem(activity(registration.activityId)!!, userId)
            add(JsonObject().apply {
                addProperty("id", registration.id)
                addProperty("activity_id", registration.activityId)
                addProperty("registered_at", registration.at)
                add("activity", JsonObject().apply { copy(activity, this, "id", "name", "type", "address", "start_time", "status") })
            })
        }
    }

    /** The QR payload names the match as `match_id=N` (a link) or `"match_id": N` (JSON). */
    private fun signIn(call: StandInBackend.Call): MockResponse {
        val payload = call.body.str("payload").orEmpty()
        val matchId = Regex("""match_id"?\s*[=:]\s*"?(\d+)""").find(payload)?.groupValues?.get(1)?.toInt()
        val match = matchId?.let(::match) ?: return backend.envelope(400, "签到码无效", null)
        val team = myTeam(match, call.user.id) ?: return backend.envelope(400, "您的队伍未参加该赛事", null)
        val signedAt = signIns.getOrPut(call.user.id to matchId) { now().format(FORMAT) }
        return backend.ok(JsonObject().apply {
            addProperty("match_id", matchId)
            addProperty("match_name", match["name"].asString)
            addProperty("team_name", team["name"].asString)
            addProperty("signed_at", signedAt)
        })
    }

    private fun joinInfo(team: JsonObject, match: JsonObject) = JsonObject().apply {
        addProperty("tid", team["id"].asInt)
        addProperty("team", team["name"].asString)
        addProperty("agency_name", team["community"].asString)
        addProperty("captain_name", team["captain_name"].asString)
        addProperty("member_count", team["members"].asInt + memberships.values.count { it == team["id"].asInt })
        addProperty("match_count", 1)
        add("current_match", JsonObject().apply {
            addProperty("id", match["id"].asInt)
            addProperty("name", match["name"].asString)
            addProperty("address", match["address"].asString)
            addProperty("start_time", time(match, "start_days", 0).format(FORMAT))
            addProperty("end_time", time(match, "end_days", 1).format(FORMAT))
            addProperty("apply_endtime", time(match, "apply_end_days", 1).format(FORMAT))
        })
    }

    private fun join(call: StandInBackend.Call): MockResponse {
        val (team, _) = team(call.body.int("tid")) ?: return backend.envelope(404, "队伍不存在", null)
        if (memberships[call.user.id] == team["id"].asInt) return backend.envelope(400, "您已在该队伍中", null)
        memberships[call.user.id] = team["id"].asInt
        call.user.profile.addProperty("team", team["name"].asString)
        return backend.ok(JsonObject().apply {
            addProperty("id", team["id"].asInt)
            addProperty("team", team["name"].asString)
            addProperty("captain_name", team["captain_name"].asString)
        })
    }

    private fun activity(id: Int?) = activities.firstOrNull { it["id"].asInt == id }
    private fun match(id: Int?) = matches.firstOrNull { it["id"].asInt == id }
    private fun team(id: Int?) = teams.firstOrNull { it.first["id"].asInt == id }
    private fun myTeam(match: JsonObject, userId: Long) =
        match["teams"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == memberships[userId] }

    private fun addTimes(source: JsonObject, target: JsonObject) {
        target.addProperty("publish_time", time(source, "publish_days", 0).format(FORMAT))
        target.addProperty("apply_starttime", time(source, "apply_start_days", 0).format(FORMAT))
        target.addProperty("apply_endtime", time(source, "apply_end_days", 1).format(FORMAT))
        target.addProperty("start_time", time(source, "start_days", 0).format(FORMAT))
        target.addProperty("end_time", time(source, "end_days", 1).format(FORMAT))
    }

    /** The day offset [key] from today at the item's first (0) or last (1) hour. */
    private fun time(source: JsonObject, key: String, hourIndex: Int): LocalDateTime =
        now().toLocalDate().plusDays(source[key].asLong).atTime(source["hours"].asJsonArray[hourIndex].asInt, 0)

    private fun copy(from: JsonObject, to: JsonObject, vararg keys: String) =
        keys.forEach { key -> from[key]?.let { to.add(key, it.deepCopy()) } }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt

    companion object {
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The served files' paths in [paths] (a string array) as the URLs the app loads them from. */
        fun StandInBackend.media(paths: JsonElement) = JsonArray().apply { paths.asJsonArray.forEach { add(url + it.asString) } }

        /** The app's clock: the stand-in runs beside the app, as the servers and phones share China's time. */
        fun now(): LocalDateTime = LocalDateTime.now()

        /** A one-colour square PNG, its colour taken from the path, standing in for a photo. */
        fun placeholderPng(path: String): ByteArray {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = Color.getHSBColor((path.hashCode() and 0xFFFF) / 65535f, 0.45f, 0.85f)
            graphics.fillRect(0, 0, 64, 64)
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
