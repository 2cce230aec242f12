// The health paths of the stand-in backend: the dashboard, stations and voice broadcast, the
// health reports (list, detail, status, create, the OSS upload policy) and the health devices
// (status, occupy); the opened services the consult entry looks for are ToolboxArea's. Data
// comes from seed.json under "health". Each user has their own reports (the seeded ones plus those they
// create); a created report moves from pending through the analysis steps to completed over the
// status calls that follow. The upload policy points at a second local server standing in for the
// OSS bucket, which keeps what is posted to it and serves it back at its URL; a report can be
// created only from uploaded URLs.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class HealthArea(private val backend: StandInBackend) {
    private val seed: JsonObject get() = backend.seed["health"].asJsonObject
    private val reports = ConcurrentHashMap<Long, MutableList<JsonObject>>()
    private val statusCalls = ConcurrentHashMap<Long, Int>()
    private val nextReportId = AtomicLong(5000)
    private val devices = ConcurrentHashMap<String, JsonObject>()
    /** The objects the OSS stand-in has received, by key. */
    val uploaded = ConcurrentHashMap<String, ByteArray>()

    private val oss = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "GET") ossObject(request.url.encodedPath.removePrefix("/")) else ossUpload(request)
        }
        start()
    }

    fun serve(call: StandInBackend.Call): MockResponse? = when (call.path.removePrefix("/api/elder/")) {
        "v4/health/dashboard" -> backend.ok(dashboard(call.user))
        "v6/health/stations" -> backend.ok(seed["stations"])
        "v6/health/broadcast" -> backend.ok(seed["broadcast"])
        "v2/health/reports" -> backend.ok(reportPage(call))
        "v2/health/report/detail" -> report(call)?.let { backend.ok(withAnalysis(it)) } ?: backend.envelope(404, "报告不存在", null)
        "v2/health/report/status" -> report(call)?.let { backend.ok(advance(it)) } ?: backend.envelope(404, "报告不存在", null)
        "v2/health/report/create" -> create(call)
        "v2/health/report/upload/token" -> uploadPolicy(call.body["count"]?.asInt ?: 0)
        "v4/health/device/status" -> device(call)?.let { backend.ok(publicDevice(it)) } ?: backend.envelope(40401, "设备不存在", null)
        "v4/health/device/scan" -> device(call)?.let { backend.ok(occupy(it, call.user)) } ?: backend.envelope(40401, "设备不存在", null)
        else -> null
    }

    private fun reportsOf(user: StandInBackend.User): MutableList<JsonObject> = reports.getOrPut(user.id) {
        java.util.Collections.synchronizedList(
            seed["reports"].asJsonArray.map { it.asJsonObject.deepCopy().apply { addProperty("id", nextReportId.incrementAndGet()) } }
                .toMutableList()
        )
    }

    private fun dashboard(user: StandInBackend.User): JsonObject = seed["dashboard"].asJsonObject.deepCopy().apply {
        val own = reportsOf(user)
        addProperty("report_count", own.size)
        own.maxByOrNull { it["created_at"].asString }?.let { latest ->
            add("latest_report", JsonObject().apply {
                listOf("id", "status", "status_text", "fail_reason", "images", "created_at").forEach { key ->
                    latest[key]?.let { add(key, it) }
                }
            })
        }
    }

    private fun reportPage(call: StandInBackend.Call): JsonObject {
        val page = call.body["page"]?.asInt ?: 1
        val size = call.body["page_size"]?.asInt ?: 10
        val sorted = reportsOf(call.user).toList().sortedBy { it["created_at"].asString }
            .let { if (call.body["sort_order"]?.asString == "asc") it else it.reversed() }
        return JsonObject().apply {
            addProperty("current_page", page)
            addProperty("per_page", size)
            addProperty("total", sorted.size)
            addProperty("last_page", maxOf(1, (sorted.size + size - 1) / size))
            add("list", JsonArray().apply { sorted.drop((page - 1) * size).take(size).forEach { add(it) } })
        }
    }

    private fun report(call: StandInBackend.Call): JsonObject? {
        val id = call.body["report_id"]?.asLong ?: return null
        return reportsOf(call.user).firstOrNull { it["id"].asLong == id }
    }

    /** Each status call on a report still being analysed moves it one step on; the last step completes it. */
    private fun advance(report: JsonObject): JsonObject {
        val steps = seed["analysis_steps"].asJsonArray
        if (report["status"].asString in listOf("pending", "processing")) {
            val call = statusCalls.merge(report["id"].asLong, 1, Int::plus)!!
            if (call <= steps.size()) {
                report.addProperty("status", "processing")
                report.addProperty("status_text", "解析中")
                report.add("progress", steps[call - 1])
            } else {
                report.addProperty("status", "completed")
                report.addProperty("status_text", "解析完成")
                report.addProperty("progress", "分析完成")
            }
        }
        return report
    }

    /** A completed report's detail carries the analysis. */
    private fun withAnalysis(report: JsonObject): JsonObject = report.deepCopy().apply {
        if (report["status"].asString == "completed") {
            seed["analysis"].asJsonObject.entrySet().forEach { (key, value) -> add(key, value.deepCopy()) }
        }
    }

    private fun create(call: StandInBackend.Call): MockResponse {
        val images = call.body["images"]?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.map { it.asString }.orEmpty()
        if (images.size !in 1..10) return backend.envelope(400, "体检报告图片必须为1到10张", null)
        if (images.any { !uploaded.containsKey(it.substringAfter(oss.url("/").toString(), "")) }) {
            return backend.envelope(400, "图片未上传", null)
        }
        val report = JsonObject().apply {
            addProperty("id", nextReportId.incrementAndGet())
            addProperty("status", "pending")
            addProperty("status_text", "解析中")
            add("images", JsonArray().apply { images.forEach { add(it) } })
            addProperty("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
        }
        reportsOf(call.user).add(report)
        return backend.ok(JsonObject().apply {
            add("id", report["id"])
            add("status", report["status"])
        })
    }

    private fun uploadPolicy(count: Int): MockResponse {
        if (count !in 1..10) return backend.envelope(400, "上传图片数量必须为1到10张", null)
        val host = oss.url("/").toString()
        return backend.ok(JsonObject().apply {
            addProperty("host", host)
            addProperty("accessid", "stand-in-access-id")
            addProperty("policy", UUID.randomUUID().toString())
            addProperty("signature", "stand-in-signature")
            add("urls", JsonArray().apply { repeat(count) { add("${host}health-report/${UUID.randomUUID()}.jpg") } })
        })
    }

    /** The OSS PostObject: keeps the form's file under its key and answers success_action_status. */
    private fun ossUpload(request: RecordedRequest): MockResponse {
        val parts = backend.multipart(request)
        val key = parts["key"]?.let { String(it) } ?: return MockResponse(code = 400)
        uploaded[key] = parts["file"] ?: return MockResponse(code = 400)
        return MockResponse(code = 200)
    }

    /** An object's GET, as the bucket serves it at its URL. */
    private fun ossObject(key: String): MockResponse = uploaded[key]
        ?.let { MockResponse.Builder().code(200).body(okio.Buffer().write(it)).build() }
        ?: MockResponse(code = 404)

    private fun device(call: StandInBackend.Call): JsonObject? {
        val code = call.body["qr_code"]?.asString ?: return null
        return devices[code] ?: seed["devices"].asJsonObject[code]?.asJsonObject?.deepCopy()?.let { devices.putIfAbsent(code, it) ?: it }
    }

    private fun publicDevice(device: JsonObject) = JsonObject().apply {
        add("status", device["status"])
        add("device_type", device["device_type"])
    }

    /** An available device becomes busy for everyone else once a user occupies it. */
    private fun occupy(device: JsonObject, user: StandInBackend.User): JsonObject = synchronized(device) {
        if (device["status"].asString != "available") return publicDevice(device)
        device.addProperty("status", "busy")
        device.addProperty("occupied_by", user.id)
        JsonObject().apply {
            addProperty("status", "ok")
            add("device_type", device["device_type"])
            addProperty("session_uuid", UUID.randomUUID().toString())
            addProperty("expires_in_minutes", 11)
        }
    }
}
