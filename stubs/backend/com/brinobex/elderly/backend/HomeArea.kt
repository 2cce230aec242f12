// The home area of the stand-in backend: the digital roles each user sees (seeded from the "home"
// key of seed.json on the user's first call, then the user's AI-family members) and the role and
// avatar they chose, the scene openings submitted to the chat host (once stored per user and
// scene), the AI-family highlight, the memories-space update flag and the published app releases
// that the version check answers from.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse

class HomeArea(private val backend: StandInBackend) {
    private val seed: JsonObject = backend.seed["home"].asJsonObject

    /** What one user's home holds on the server. */
    class UserHome(val roles: MutableList<JsonObject>) {
        var selectedRoleId: Int? = null
        var avatarId: Int? = null
        val sceneOpenings: MutableMap<String, String> = ConcurrentHashMap()
    }

    private val homes = ConcurrentHashMap<Long, UserHome>()

    fun homeOf(userId: Long): UserHome = homes.getOrPut(userId) {
        UserHome(seed["roles"].asJsonArray.map { it.asJsonObject.deepCopy().apply(::serveVideos) }.toMutableList())
    }

    /** A scene video the seed gives as a path is served here, its file the placeholder video. */
    private fun serveVideos(role: JsonObject) = role["videos"]?.asJsonObject?.get("scene")?.asJsonArray?.forEach { scene ->
        val path = scene.asJsonObject["video_url"]?.asString?.takeIf { it.startsWith("/") } ?: return@forEach
        backend.files[path] = backend.placeholderVideo
        scene.asJsonObject.addProperty("video_url", backend.url + path)
    }

    /** The roles one user's home lists: the seeded ones, then the user's AI-family members that can chat. */
    private fun rolesOf(userId: Long): List<JsonObject> = homeOf(userId).roles + backend.aiFamily.digitalRoles(userId)

    fun serve(call: StandInBackend.Call): MockResponse? {
        val home = homeOf(call.user.id)
        return when (call.path) {
            "/api/elder/v7/digital/roles" -> {
                if (rolesOutage) return backend.envelope(500, "数字人服务暂不可用", null)
                val roles = rolesOf(call.user.id)
                backend.ok(JsonObject().apply {
                    home.selectedRoleId?.let { addProperty("selected_roleid", it) }
                    addProperty("total", roles.size)
                    add("items", JsonArray().apply { roles.forEach(::add) })
                })
            }
            "/api/elder/v4/digital/roles/select" -> {
                val roleId = call.body["digital_roleid"]?.asInt
                if (roleId == null || rolesOf(call.user.id).none { it["id"].asInt == roleId }) {
                    return backend.envelope(400, "数字人不存在", null)
                }
                home.selectedRoleId = roleId
                backend.ok(JsonObject().apply { addProperty("selected_roleid", roleId) })
            }
            "/api/elder/v1/ai/avatar/save" -> {
                val avatarId = call.body["avatar_id"]?.asInt ?: return backend.envelope(400, "缺少形象", null)
                home.avatarId = avatarId
                call.user.profile.addProperty("avatar_id", avatarId)
                backend.ok(null)
            }
            "/api/v1/scene-opening" -> {
                val sceneId = call.body["scene_id"]?.asString.orEmpty()
                val content = call.body["content"]?.asString.orEmpty()
                if (sceneId.isBlank() || content.isBlank()) return backend.envelope(400, "缺少场景或内容", null)
                home.sceneOpenings.putIfAbsent(sceneId, content)
                backend.ok(JsonObject().apply {
                    addProperty("stored", true)
                    addProperty("scene_id", sceneId)
                })
            }
            "/api/elder/v7/family/highlight" ->
                backend.ok(JsonObject().apply { addProperty("highlight", seed["family_highlight"].asInt) })
            "/api/elder/v6/memories/check-update" ->
                backend.ok(JsonObject().apply { addProperty("has_new", seed["memories_has_new"].asBoolean) })
            "/api/elder/v1/version/check" -> backend.ok(releases.maxByOrNull { it["inside_number"].asInt })
            else -> null
        }
    }

    /** The app releases published so far; the version check answers with the newest. */
    val releases: MutableList<JsonObject> =
        java.util.Collections.synchronizedList(seed["releases"].asJsonArray.map { it.asJsonObject }.toMutableList())

    /** While true the roles service answers with an error, as it does when it is down. */
    @Volatile var rolesOutage = false

    companion object {
        private val areas = ConcurrentHashMap<StandInBackend, HomeArea>()

        /** The one home area of [backend], made on first use. */
        fun of(backend: StandInBackend): HomeArea = areas.getOrPut(backend) { HomeArea(backend) }
    }
}
