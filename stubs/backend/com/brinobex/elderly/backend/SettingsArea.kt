// The settings area's paths on the stand-in backend: profile update, interest options, institutions,
// channel codes (list, check, bind), and an update APK file (served without a token) for releases the
// version check (HomeArea) publishes. Data under seed key "settings"; an update or a binding changes the
// user's profile, which v2/user/profile returns.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import mockwebserver3.MockResponse

class SettingsArea(private val backend: StandInBackend) {
    private val seed = backend.seed["settings"].asJsonObject
    private val channels = seed["channels"].asJsonArray.map { it.asJsonObject }

    init {
        backend.files["/download/update.apk"] = ByteArray(seed["apk_size"].asInt) { (it % 251).toByte() }
    }

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path) {
        "/api/elder/v2/user/profile/update" -> updateProfile(call)
        "/api/elder/v2/user/interest" -> backend.ok(interests(call.user.profile))
        "/api/elder/v1/institution/list" -> backend.ok(JsonObject().apply {
            add("data", seed["institutions"])
            addProperty("total", seed["institutions"].asJsonArray.size())
        })
        "/api/elder/v2/channel/list" -> backend.ok(JsonObject().apply {
            add("list", seed["channels"])
            addProperty("timeout", false)
            addProperty("bound", call.user.profile["channel_bound"]?.asBoolean == true)
        })
        "/api/elder/v2/channel/check" -> backend.ok(check(call.body["channel_code"]?.asString.orEmpty()))
        "/api/elder/v2/user/channel-bind" -> bind(call)
        else -> null
    }

    private fun updateProfile(call: StandInBackend.Call): MockResponse {
        val name = call.body["name"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        if (name.isEmpty() || name.length > 10) return backend.envelope(422, "姓名需为1-10个字", null)
        val profile = call.user.profile
        profile.addProperty("name", name)
        listOf("sex", "birthday", "agency_id", "medical_history", "interest_ids").forEach { key ->
            call.body[key]?.takeUnless { it.isJsonNull }?.let { profile.add(key, it) }
        }
        call.body["agency_id"]?.takeUnless { it.isJsonNull }?.asLong?.let { id ->
            seed["institutions"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }
                ?.let { profile.add("institution", it["name"]) }
        }
        profile.addProperty("has_profile", true)
        return backend.ok(null)
    }

    private fun interests(profile: JsonObject) = JsonObject().apply {
        add("groups", seed["interest_groups"])
        add("selected_ids", profile["interest_ids"] ?: JsonArray())
    }

    private fun channel(code: String) = channels.firstOrNull { it["channel_code"].asString == code.trim() }

    private fun check(code: String) = JsonObject().apply {
        val channel = channel(code)
        addProperty("channel_code", code.trim())
        when {
            channel == null -> { addProperty("status", "invalid"); addProperty("message", "渠道码不存在") }
            channel["status"].asInt == 0 -> { addProperty("status", "disabled"); addProperty("message", "渠道码已停用") }
            else -> {
                addProperty("status", "valid")
                add("promoter_name", channel["promoter_name"])
                add("agency_id", channel["agency_id"])
            }
        }
    }

    private fun bind(call: StandInBackend.Call): MockResponse {
        val profile = call.user.profile
        val channel = channel(call.body["channel_code"]?.asString.orEmpty())?.takeIf { it["status"].asInt != 0 }
        if (channel == null || profile["channel_bound"]?.asBoolean == true) {
            return backend.ok(JsonObject().apply { addProperty("bound", false) })
        }
        listOf("channel_code", "promoter_name", "promoter_type").forEach { profile.add(it, channel[it]) }
        profile.addProperty("channel_bound", true)
        return backend.ok(JsonObject().apply {
            addProperty("bound", true)
            listOf("channel_code", "promoter_name", "promoter_type", "agency_id").forEach { add(it, channel[it]) }
        })
    }
}
