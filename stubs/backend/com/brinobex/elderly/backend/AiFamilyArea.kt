// The AI-family paths of the stand-in backend: roles list, member-slot product and orders, the
// step-by-step create, file and voice uploads, avatar generation and its status, and the guide
// exit. Each user's members live in memory, seeded from seed.json "ai_family"; a photo is audited
// by its size, generation ends on a later status call (a relation seed.json marks manual is
// answered 42201, left to the butler), and orders stay unpaid (no payment reaches this server).
package com.brinobex.elderly.backend

import com.brinobex.elderly.backend.EventsArea.Companion.placeholderPng
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import mockwebserver3.MockResponse

class AiFamilyArea(private val backend: StandInBackend) {
    private val seed: JsonObject get() = backend.seed["ai_family"].asJsonObject

    class Role(val id: Long, val profile: JsonObject, var generate: String, val createdAt: String) {
        var statusCalls = 0
        var voiceUrl: String? = null
    }

    class Order(val id: Long, val userId: Long, var paid: Boolean = false, var used: Boolean = false)

    private val ids = AtomicLong(5000)
    private val roles = ConcurrentHashMap<Long, MutableList<Role>>()
    private val orders = ConcurrentHashMap<Long, Order>()
    /** Short side in pixels of each uploaded image, by its URL. */
    private val imageSides = ConcurrentHashMap<String, Int>()

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path) {
        "/api/elder/v7/family/roles" -> backend.ok(rolesList(call.user.id))
        "/api/elder/v7/family/product" -> backend.ok(product(call.user.id))
        "/api/elder/v7/family/order" -> backend.ok(order(call))
        "/api/elder/v7/family/create" -> create(call)
        "/api/elder/v7/family/generate", "/api/elder/v7/family/generate/retry" -> generate(call)
        "/api/elder/v7/family/generate/status" -> status(call)
        "/api/elder/v7/family/voice" -> voice(call)
        "/api/elder/v7/upload" -> upload(call)
        "/api/elder/v7/guide/exit" -> {
            call.user.guideShown = true
            backend.ok(null)
        }
        else -> null
    }

    /** One user's members and drafts, seeded on first use. */
    fun rolesFor(userId: Long): MutableList<Role> = roles.getOrPut(userId) {
        seed["roles"].asJsonArray.map { it.asJsonObject }.mapTo(java.util.Collections.synchronizedList(mutableListOf())) {
            Role(ids.incrementAndGet(), it["profile"].asJsonObject.deepCopy().apply(::servePhoto), it["generate"].asString, it["created_at"].asString)
        }
    }

    /** A seed photo given as a served path ("/files/…") becomes its URL here, its file a placeholder. */
    private fun servePhoto(profile: JsonObject) {
        val path = profile["photo_url"]?.asString?.takeIf { it.startsWith("/files/") } ?: return
        backend.files[path] = placeholderPng(path)
        profile.addProperty("photo_url", backend.url + path)
    }

    private fun role(call: StandInBackend.Call): Role? {
        val id = call.body["role_id"]?.asLong ?: backend.multipart(call.request)["role_id"]?.let { String(it).toLong() }
        return rolesFor(call.user.id).firstOrNull { it.id == id }
    }

    private fun rolesList(userId: Long): JsonObject {
        val items = JsonArray()
        rolesFor(userId).forEach { role -> items.add(item(role)) }
        return JsonObject().apply {
            addProperty("empty", items.isEmpty)
            add("items", items)
        }
    }

    private fun item(role: Role): JsonObject {
        val p = role.profile
        val missing = JsonArray()
        listOf("relation", "photo_url", "call_name", "call_role", "age", "gender", "voice_id")
            .filter { !p.has(it) }.forEach(missing::add)
        val relation = p["relation_text"]?.asString ?: p["relation"]?.let { seed["relations"].asJsonObject[it.asString]?.asString }
        return JsonObject().apply {
            addProperty("id", role.id)
            p["photo_url"]?.let { add("avatar", it) }
            p["call_name"]?.let { add("call_name", it) }
            relation?.let { addProperty("relation", it) }
            p["age"]?.let { add("age", it) }
            addProperty("chat_count", 0)
            addProperty("created_at", role.createdAt)
            addProperty("can_chat", role.generate == "succeeded" && missing.all { it.asString == "voice_id" })
            addProperty("generate_state", role.generate)
            add("missing", missing)
            add("profile", p.deepCopy())
        }
    }

    private fun product(userId: Long): JsonObject = JsonObject().apply {
        add("on_sale", seed["on_sale"])
        add("product", seed["product"])
        addProperty("quota_count", orders.values.count { it.userId == userId && it.paid && !it.used })
    }

    private fun order(call: StandInBackend.Call): JsonObject {
        val order = Order(ids.incrementAndGet(), call.user.id)
        orders[order.id] = order
        return JsonObject().apply {
            addProperty("order_id", order.id)
            addProperty("order_number", "AF${order.id}")
            add("pay_money", seed["product"].asJsonObject["price"])
            add("pay_params", seed["pay_params"].asJsonObject.deepCopy().apply {
                addProperty("prepayid", "prepay-${order.id}")
                addProperty("noncestr", "nonce-${order.id}")
                addProperty("timestamp", System.currentTimeMillis() / 1000)
                addProperty("sign", "sign-${order.id}")
            })
            addProperty("status", 0)
        }
    }

    private fun create(call: StandInBackend.Call): MockResponse {
        val fields = call.body.deepCopy().apply { remove("role_id") }
        val role = if (call.body.has("role_id")) {
            role(call) ?: return backend.envelope(404, "家人不存在", null)
        } else {
            Role(ids.incrementAndGet(), JsonObject(), "none", "2026-12-16 10:00:00").also { rolesFor(call.user.id) += it }
        }
        fields["photo_url"]?.asString?.let { url ->
            if ((imageSides[url] ?: 0) < seed["photo_audit_min_side_px"].asInt) {
                return backend.envelope(422, "照片审核未通过", JsonObject().apply { addProperty("audit_status", 2) })
            }
        }
        fields.entrySet().forEach { (key, value) -> role.profile.add(key, value) }
        return backend.ok(JsonObject().apply {
            addProperty("role_id", role.id)
            addProperty("audit_status", 1)
        })
    }

    private fun generate(call: StandInBackend.Call): MockResponse {
        val role = role(call) ?: return backend.envelope(404, "家人不存在", null)
        if (!role.profile.has("photo_url")) return backend.envelope(400, "请先上传照片", null)
        // A relation seed.json lists as manual (a pet) is not generated here: the butler takes it over.
        if (role.profile["relation"] in seed["manual_relations"].asJsonArray) return backend.envelope(42201, "请联系管家协助创建", null)
        role.generate = "generating"
        role.statusCalls = 0
        return backend.ok(JsonObject().apply {
            addProperty("role_id", role.id)
            addProperty("status", 1)
        })
    }

    /** Generation finishes on the status call seed.json names, succeeding or failing as it says. */
    private fun status(call: StandInBackend.Call): MockResponse {
        val role = role(call) ?: return backend.envelope(404, "家人不存在", null)
        if (role.generate == "generating" && ++role.statusCalls >= seed["status_calls_until_done"].asInt) {
            role.generate = seed["generation_result"].asString
        }
        return backend.ok(JsonObject().apply {
            addProperty("role_id", role.id)
            addProperty("status", when (role.generate) { "succeeded" -> 2; "failed" -> 3; else -> 1 })
            if (role.generate == "succeeded") addProperty("video_url", video(role))
            if (role.generate == "failed") addProperty("fail_reason", "形象生成失败")
            addProperty("photo_state", role.generate)
        })
    }

    /** The generated video's URL; its file is the placeholder video. */
    private fun video(role: Role): String {
        val path = "/files/avatar-${role.id}.mp4"
        backend.files[path] = backend.placeholderVideo
        return backend.url + path
    }

    /**
     * The user's members that can chat, as home's digital roles (source 4, the user's own): named and
     * addressed as created, speaking in the chosen gender's voice, the generated video their scene.
     */
    fun digitalRoles(userId: Long): List<JsonObject> = rolesFor(userId).map { it to item(it) }
        .filter { (_, item) -> item["can_chat"].asBoolean }
        .map { (role, item) ->
            val p = role.profile
            JsonObject().apply {
                addProperty("id", role.id)
                addProperty("profile_id", role.id)
                add("name", p["call_name"])
                addProperty("source", 4)
                item["relation"]?.let { add("relation", it) }
                add("call_user", p["call_role"])
                add("call_role", p["call_name"])
                add("avatar", p["photo_url"])
                add("voice", JsonObject().apply {
                    p["voice_id"]?.let { add("id", it) }
                    add("voice_gender", p["gender"])
                })
                add("videos", JsonObject().apply {
                    add("scene", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("id", role.id)
                            add("video_name", p["call_name"])
                            addProperty("video_url", video(role))
                        })
                    })
                })
            }
        }

    private fun voice(call: StandInBackend.Call): MockResponse {
        val role = role(call) ?: return backend.envelope(400, "缺少家人", null)
        role.voiceUrl = "${backend.url}/files/voice-${role.id}.wav"
        return backend.ok(JsonObject().apply { addProperty("voice_url", role.voiceUrl) })
    }

    private fun upload(call: StandInBackend.Call): MockResponse {
        val file = backend.multipart(call.request)["file"] ?: return backend.envelope(400, "缺少文件", null)
        val url = "${backend.url}/files/upload-${ids.incrementAndGet()}.jpg"
        ImageIO.read(ByteArrayInputStream(file))?.let { imageSides[url] = minOf(it.width, it.height) }
        return backend.ok(JsonObject().apply {
            addProperty("url", url)
            addProperty("path", url.substringAfter("/files/"))
        })
    }

    private fun JsonArray.all(predicate: (JsonElement) -> Boolean) = (0 until size()).all { predicate(get(it)) }
}
