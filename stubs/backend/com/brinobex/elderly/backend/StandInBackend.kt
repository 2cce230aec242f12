// Stand-in for the app's servers (the backend at Url.BASE_URL): one local mockwebserver3 server that
// computes each reply from the request and an in-memory store, seeded from stubs/backend/seed.json.
// It answers in the backend's envelope {code, message, data}; calls other than send-code, login and
// agreements need a Bearer token it issued (HTTP 401 otherwise). Paths it does not serve yet answer
// code 404. The system property `elderly.server` points the app at it (api/Url.kt). Each area of the
// app serves its paths from a file of its own beside this one, registered in `areas`.
package com.brinobex.elderly.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers

class StandInBackend(seedFile: File = File("stubs/backend/seed.json")) : AutoCloseable {
    private val gson = Gson()
    val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val server = MockWebServer()

    data class User(val id: Long, val phone: String, val profile: JsonObject, var guideShown: Boolean = false)

    private val codes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val nextUserId = AtomicLong(1000)
    /** Every request served, as "METHOD path", for tests and the start command's log. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** The JSON body each path last received, as the app sent it. */
    val lastBodies = ConcurrentHashMap<String, JsonObject>()

    /** A signed-in request as an area sees it: the path, the request, its JSON body and the user. */
    class Call(val path: String, val request: RecordedRequest, val body: JsonObject, val user: User)

    /** Files the app fetches without its session (APK downloads), by path; areas put theirs here. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The reminders' store, which tests change as the chat would. */
    val reminders = ReminderArea(this)

    /** The AI-family members, which home's digital roles list once they are generated. */
    val aiFamily = AiFamilyArea(this)

    /** A short solid-colour video, served wherever the seed names a video. */
    val placeholderVideo: ByteArray = File(seedFile.parentFile, "placeholder.mp4").readBytes()

    /** The areas' handlers, asked in turn for a path the session paths don't serve; null means not theirs. */
    private val chat = ChatArea(this)
    private val areas: List<(Call) -> MockResponse?> = listOf(
        chat::serve,
        ToolboxArea(this)::serve,
        HomeArea.of(this)::serve,
        SettingsArea(this)::serve,
        reminders::serve,
        EventsArea(this)::serve,
        MomentsArea(this)::serve,
        aiFamily::serve,
        HealthArea(this)::serve,
    )

    /** The cloud dialog service the voice call reaches (its own API key, not the app's token). */
    private val voiceCall = VoiceCallArea(this)

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): StandInBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start()
        return this
    }

    /** The user registered with [phone], if any. */
    fun userByPhone(phone: String): User? = users[phone]

    /** The code the last send-code made for this phone, as the user reads it from the SMS. */
    fun lastCode(phone: String): String? = codes[phone]

    override fun close() = server.close()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        calls += "${request.method} $path"
        println("[backend] ${request.method} $path")
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } ?: JsonObject()
        lastBodies[path] = body
        val user = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
        return when (path) {
            "/api/elder/v1/auth/send-code" -> sendCode(body)
            "/api/elder/v1/auth/login" -> login(body)
            "/api/elder/v1/agreements" -> ok(seed["agreements"])
            "/v1" -> chat.asrSocket(request)
            in files.keys -> MockResponse.Builder().code(200).body(okio.Buffer().write(files.getValue(path))).build()
            "/api-ws/v1/inference" -> voiceCall.serve(request)
            else -> if (user == null) {
                MockResponse(code = 401, body = """{"code":401,"message":"登录状态已失效"}""")
            } else {
                authed(path, request, user, body)
            }
        }
    }

    private fun authed(path: String, request: RecordedRequest, user: User, body: JsonObject): MockResponse = when (path) {
        // The old token stays valid: the app's other requests sent with it may
        // still be on their way when the refresh answers.
        "/api/elder/v1/auth/refresh" -> ok(session(user))
        "/api/elder/v1/logout" -> {
            tokens.remove(request.headers["Authorization"]!!.removePrefix("Bearer "))
            ok(null)
        }
        "/api/elder/v1/user/destroy" -> {
            tokens.values.removeIf { it.id == user.id }
            users.remove(user.phone)
            ok(null)
        }
        "/api/elder/v1/user/push-id" -> ok(null)
        "/api/elder/v1/config" -> ok(seed["config"])
        "/api/elder/v2/user/profile" -> ok(user.profile)
        "/api/elder/v7/guide/status" -> ok(guide(user))
        else -> Call(path, request, body, user).let { call -> areas.firstNotNullOfOrNull { it(call) } }
            ?: envelope(404, "stand-in backend has no $path", null)
    }

    private fun sendCode(body: JsonObject): MockResponse {
        val phone = body["phone"]?.asString.orEmpty()
        if (!phone.matches(Regex("1\\d{10}"))) return envelope(400, "手机号格式不正确", null)
        val code = (1000..9999).random().toString()
        codes[phone] = code
        println("[backend] SMS to $phone: $code")
        return ok(null)
    }

    private fun login(body: JsonObject): MockResponse {
        val phone = body["phone"]?.asString.orEmpty()
        val code = body["code"]?.asString.orEmpty()
        if (code.isEmpty() || codes[phone] != code) return envelope(400, "验证码错误", null)
        codes.remove(phone)
        val user = users.getOrPut(phone) {
            val id = nextUserId.incrementAndGet()
            val profile = seed["new_user_profile"].asJsonObject.deepCopy().apply {
                addProperty("id", id)
                addProperty("user_id", id.toString())
                addProperty("phone", phone)
            }
            User(id, phone, profile)
        }
        return ok(session(user))
    }

    private fun session(user: User): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JsonObject().apply {
            addProperty("token", token)
            addProperty("expires_in", seed["token_ttl_seconds"].asInt)
            add("user", user.profile)
        }
    }

    private fun guide(user: User): JsonObject =
        seed["guide_for_new_users"].asJsonObject.deepCopy().apply {
            addProperty("is_shown", user.guideShown)
            // Accounts seed.json lists as new to the AI family see the guide until they exit it.
            if (!user.guideShown && seed["ai_family"].asJsonObject["guide_accounts"].asJsonArray.any { it.asString == user.phone }) addProperty("should_show", true)
        }

    /** The parts of a multipart/form-data request by field name. */
    fun multipart(request: RecordedRequest): Map<String, ByteArray> {
        val type = request.headers["Content-Type"] ?: return emptyMap()
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyMap()
        val body = request.body?.toByteArray() ?: return emptyMap()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    fun ok(data: JsonElement?) = envelope(0, "success", data)

    fun envelope(code: Int, message: String, data: JsonElement?): MockResponse {
        val json = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("data", data)
        }
        return MockResponse(200, Headers.headersOf("Content-Type", "application/json"), gson.toJson(json))
    }

    companion object {
        /** One backend per test JVM, started on first use; the app's hosts point at it. */
        val shared: StandInBackend by lazy {
            StandInBackend().start().also { System.setProperty("elderly.server", it.url) }
        }
    }
}
