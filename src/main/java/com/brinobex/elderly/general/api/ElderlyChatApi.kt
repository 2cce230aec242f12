/*
 * Shared helpers for the elderly chat API that parse a chat-history response and validate user
 * ids. Parsing succeeds only on code 0 with data present and throws ElderlyChatServiceException
 * otherwise. The id check trims the input and accepts only ASCII digits.
 */
package com.brinobex.elderly.general.api

import com.blankj.utilcode.util.GsonUtils
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import cn.velravel.common.kt.logD
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.brinobex.elderly.general.location.GlobalLocationManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import okhttp3.Call
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import rxhttp.toAwaitString
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.cache.CacheMode
import rxhttp.wrapper.converter.GsonConverter
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.RxHttp

internal fun parseChatHistoryResponse(raw: String): ElderlyChatHistoryData {
    val result = GsonUtils.fromJson(raw, ChatHistoryResponse::class.java)
        ?: throw ElderlyChatServiceException(message = "读取对话历史失败：响应为空")
    // Any non-zero code or missing data fails, and the exception keeps the server's message, code,
    // requestId and stage.
    if (result.code != 0 || result.data == null) {
        throw ElderlyChatServiceException(
            message = result.message ?: "读取对话历史失败",
            code = result.code,
            requestId = result.requestId,
            stage = result.stage
        )
    }
    return result.data
}

@OptIn(ExperimentalContracts::class)
internal fun requireElderlyAiUserId(userId: String?): String {
    // Callers may treat userId as non-null once validation has passed.
    contract { returns() implies (userId != null) }
    val normalized = userId?.trim().orEmpty()
    // For example, " 123 " returns "123", while null, blank or "12a" throws
    // IllegalArgumentException.
    require(normalized.isNotEmpty() && normalized.all { it in '0'..'9' }) {
        "缺少有效的数字老人ID，请重新登录后重试"
    }
    return normalized
}

/**
 * 老年人数字人聊天接口实现。
 */
object ElderlyChatApi {
    private const val TAG = "rx"
    private const val STREAM_TIMEOUT_SECONDS = 120L
    private const val STREAM_LOG_CHUNK_SIZE = 3000
    private val chatRequestConverter = GsonConverter.create(GsonBuilder().serializeNulls().create())

    suspend fun createSession(userId: String): ElderlyChatSessionData = createSessionAt(
        userId = userId,
        url = "${Url.localServerOr("http://203.0.113.10:8080")}/api/v1/sessions"
    )

    /**
     * 创建新版 AI 老人数字人会话。
     */
    suspend fun createAiSession(
        userId: String
    ): ElderlyChatSessionData = createSessionAt(
        userId = requireElderlyAiUserId(userId),
        url = Url.ELDERLY_AI_SESSIONS
    )

    private suspend fun createSessionAt(
        userId: String,
        url: String
    ): ElderlyChatSessionData {
        ensureNetworkAvailable()
        val raw = readServiceResponse {
            RxHttp.postJson(url)
                .add("user_id", userId)
                .toAwaitString()
                .await()
        }
        val response = GsonUtils.fromJson(raw, CreateSessionResponse::class.java)
            ?: throw ElderlyChatServiceException("创建对话会话失败：响应为空")
        if (response.code != 0 || response.data == null) {
            throw ElderlyChatServiceException(
                message = response.message ?: "创建对话会话失败",
                code = response.code,
                requestId = response.requestId,
                stage = response.stage
            )
        }
        return response.data
    }

    suspend fun recognizeIntent(
        sessionId: String,
        userId: String,
        text: String
    ): IntentData {
        ensureNetworkAvailable()
        val response = RxHttp.postJson(Url.ELDERLY_AI_INTENT)
            .add("session_id", sessionId)
            .add("user_id", userId)
            .add("text", text)
            .toAwaitString()
            .await()
        return ElderlyChatStreamParser.parseIntent(response)
    }

    /**
     * 按歌名和可选歌手搜索音乐。
     */
    suspend fun searchMusic(
        song: String,
        artist: String? = null
    ): MusicSearchData {
        ensureNetworkAvailable()
        val cleanSong = song.trim()
        require(cleanSong.isNotEmpty()) { "歌名不能为空" }
        val request = RxHttp.get("${Url.localServerOr("http://203.0.113.10:8080")}/api/v1/music/search")
            .add("song", cleanSong)
            .connectTimeout(10_000)
            .readTimeout(10_000)
        artist?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { request.add("artist", it) }

        val response = GsonUtils.fromJson(request.toAwaitString().await(), MusicSearchResponse::class.java)
            ?: throw ElderlyChatServiceException("音乐搜索失败：响应为空")
        if (response.code != 0 || response.data == null) {
            throw ElderlyChatServiceException(response.message ?: "音乐搜索失败")
        }
        return response.data
    }

    suspend fun getHistory(
        userId: String,
        limit: Int,
        pageIndex: Int,
        cacheMode: CacheMode,
        sceneId: String? = null
    ): ElderlyChatHistoryData {
        require(userId.isNotBlank()) { "历史记录用户 ID 不能为空" }
        require(pageIndex >= 0) { "历史记录页码不能小于 0" }
        val session = ElderlyAiSessionManager.getOrCreate(userId)
        return getHistoryAt(
            userId = userId,
            limit = limit,
            pageIndex = pageIndex,
            cacheMode = cacheMode,
            url = Url.elderlyAiChatHistory(session.sessionId, sceneId),
            cachePrefix = "elderly_ai_chat_history_${session.sessionId}",
            sceneId = sceneId
        )
    }

    suspend fun getLegacyHistory(
        userId: String,
        limit: Int,
        pageIndex: Int,
        cacheMode: CacheMode
    ): ElderlyChatHistoryData = getHistoryAt(
        userId = userId,
        limit = limit,
        pageIndex = pageIndex,
        cacheMode = cacheMode,
        url = "${Url.localServerOr("http://203.0.113.10:8080")}/api/v1/chat-history",
        cachePrefix = "elderly_chat_history"
    )

    private suspend fun getHistoryAt(
        userId: String,
        limit: Int,
        pageIndex: Int,
        cacheMode: CacheMode,
        url: String,
        cachePrefix: String,
        sceneId: String? = null
    ): ElderlyChatHistoryData {
        require(userId.isNotBlank()) { "历史记录用户 ID 不能为空" }
        require(pageIndex >= 0) { "历史记录页码不能小于 0" }
        val connector = if (url.contains('?')) '&' else '?'
        val requestUrl = "$url${connector}user_id=$userId&pageIndex=$pageIndex&limit=$limit"
        if (cacheMode == CacheMode.ONLY_CACHE) {
            logI("读取会话历史缓存：GET $requestUrl", TAG)
        } else {
            logI("会话历史接口请求：GET $requestUrl", TAG)
        }
        val sceneSuffix = sceneId?.let { "_$it" }.orEmpty()
        var request = RxHttp.get(url)
            .add("user_id", userId)
            .add("pageIndex", pageIndex)
            .add("limit", limit)
            .setCacheKey("${cachePrefix}_${userId}_${limit}_${pageIndex}${sceneSuffix}")
            .setCacheValidTime(Long.MAX_VALUE)
        request = request.setCacheMode(cacheMode)
        val response = readServiceResponse {
            request.awaitStringWithoutLog()
        }
        logI("会话历史完整响应：$response", TAG)
        return parseChatHistoryResponse(response).also { data ->
            logI("messageCount=${data.messages.size}, cacheMode=$cacheMode", TAG)
        }
    }

    // 移除调试响应日志拦截器后再发起请求。
    private suspend fun RxHttp<*, *>.awaitStringWithoutLog(): String {
        val client = okHttpClient.newBuilder()
            .apply {
                interceptors().removeAll { it is DebugJsonResponseInterceptor }
            }
            .build()
        return object : CallFactory {
            override fun newCall(): Call = client.newCall(buildRequest())
        }.toAwaitString().await()
    }

    private suspend fun readServiceResponse(read: suspend () -> String): String = try {
        read()
    } catch (e: HttpStatusCodeException) {
        // HTTP 状态异常时尝试从响应体解析业务错误，解析到非 0 业务码则优先抛出。
        runCatching { ElderlyChatStreamParser.parseServiceError(e.result) }
            .getOrNull()
            ?.takeIf { it.code != null && it.code != 0 }
            ?.let { throw it }
        throw e
    }

    fun streamLegacyChat(
        sessionId: String,
        userId: String,
        message: String
    ): Flow<ElderlyChatStreamEvent> = streamChat(
        sessionId = sessionId,
        userId = userId,
        message = message,
        url = "${Url.localServerOr("http://203.0.113.10:8080")}/api/v1/chat/stream"
    )

    fun streamChat(
        sessionId: String,
        userId: String,
        message: String,
        url: String = Url.ELDERLY_AI_CHAT_STREAM,
        sceneId: String? = null,
        onRequestStarted: () -> Unit = {}
    ): Flow<ElderlyChatStreamEvent> = callbackFlow {
        val chatUserId = if (url == Url.ELDERLY_AI_CHAT_STREAM) {
            requireElderlyAiUserId(userId)
        } else {
            userId
        }
        val locationData = try {
            GlobalLocationManager.getOrRefresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logI("聊天定位参数缺失，继续请求：${e.message}", TAG)
            null
        }

        ensureNetworkAvailable()
        val baseClient = RxHttpManager.getHttpClient()
            ?: throw ElderlyChatServiceException("网络组件尚未初始化")
        val okHttpClient = baseClient.newBuilder()
            .readTimeout(STREAM_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        val request = RxHttp.postJson(url)
            .setConverter(chatRequestConverter)
            .addHeader("Accept", "text/event-stream")
            .add("session_id", sessionId)
            .add("user_id", chatUserId)
            .add("message", message)
            .also { req ->
                req.add("city", locationData?.city)
                req.add("lat", locationData?.latitude)
                req.add("lng", locationData?.longitude)
                sceneId?.let { req.add("scene_id", it) }
            }
            .buildRequest()
        logStreamRequest(
            buildString {
                append("请求：POST ")
                append(request.url)
                append("\nchat/stream 入参：")
                append("session_id=")
                append(sessionId)
                append(", user_id=")
                append(chatUserId)
                append(", message=")
                append(message)
                append(", scene_id=")
                append(sceneId)
                append(", city=")
                append(locationData?.city)
                append(", lat=")
                append(locationData?.latitude)
                append(", lng=")
                append(locationData?.longitude)
            }
        )
        // 收到 done 或 interrupted 事件即视为正常结束，onClosed / onFailure 据此判断是否异常。
        val doneReceived = AtomicBoolean(false)
        // 通知调用方请求即将发出。
        onRequestStarted()
        val eventSource = EventSources.createFactory(okHttpClient).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    logD("chat/stream 已连接：HTTP ${response.code}", TAG)
                }

                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    logStreamResponse(id, type, data)
                    try {
                        val event = ElderlyChatStreamParser.parse(type, data) ?: return
                        if (event is ElderlyChatStreamEvent.Done || event is ElderlyChatStreamEvent.Interrupted) {
                            doneReceived.set(true)
                        }
                        trySend(event)
                        if (event is ElderlyChatStreamEvent.Done || event is ElderlyChatStreamEvent.Interrupted) {
                            close()
                            eventSource.cancel()
                        }
                    } catch (t: Throwable) {
                        logE("chat/stream 事件处理失败：event=${type ?: "unknown"}，${t.message}", TAG)
                        close(t)
                        eventSource.cancel()
                    }
                }

                override fun onClosed(eventSource: EventSource) {
                    logD("chat/stream 连接已关闭，done=${doneReceived.get()}", TAG)
                    if (!doneReceived.get()) {
                        close(ElderlyChatServiceException("流式对话未返回完成事件"))
                    }
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    if (doneReceived.get()) return
                    logE("chat/stream 连接失败：HTTP ${response?.code}，${t?.message}", TAG)
                    val backendError = runCatching {
                        response?.body?.string()?.let { ElderlyChatStreamParser.parseServiceError(it) }
                    }.getOrNull()
                    val error = when {
                        response?.code == 404 -> ElderlyChatSessionExpiredException()
                        backendError != null -> backendError
                        else -> t ?: ElderlyChatServiceException("流式对话连接失败")
                    }
                    close(error)
                }
            }
        )
        awaitClose { eventSource.cancel() }
    }.flowOn(Dispatchers.IO)

    private fun logStreamRequest(content: String) {
        content.chunked(STREAM_LOG_CHUNK_SIZE).forEachIndexed { index, part ->
            logD("chat/stream 请求 part=${index + 1}: $part", TAG)
        }
    }

    private fun logStreamResponse(id: String?, type: String?, data: String) {
        val eventName = type ?: "unknown"
        val eventId = id ?: "-"
        if (data.isEmpty()) {
            logD("[$eventName] chat/stream 返回：id=$eventId, data=<empty>", TAG)
            return
        }
        data.chunked(STREAM_LOG_CHUNK_SIZE).forEachIndexed { index, part ->
            logD("[$eventName] chat/stream 返回：part=${index + 1}, id=$eventId, data=$part", TAG)
        }
    }

    private fun parseDone(data: String): ElderlyChatDoneData {
        val response = GsonUtils.fromJson(data, DoneResponse::class.java)
        if (response != null && response.code != 0) {
            throw ElderlyChatServiceException(response.message ?: "流式对话服务返回异常")
        }
        return response?.data ?: GsonUtils.fromJson(data, ElderlyChatDoneData::class.java)
            ?: throw ElderlyChatServiceException("流式对话完成数据为空")
    }

    private fun <T : Envelope> parseEnvelope(data: String, type: Class<T>): T {
        val response = GsonUtils.fromJson(data, type)
        if (response == null || response.code != 0) {
            throw ElderlyChatServiceException(response?.message ?: "流式对话服务返回异常")
        }
        return response
    }

    private fun ensureNetworkAvailable() {
        if (!NetworkUtils.isConnected()) error("当前网络不可用，请检查网络后再试")
    }

    private interface Envelope {
        val code: Int
        val message: String?
    }

    private data class CreateSessionResponse(
        override val code: Int,
        override val message: String? = null,
        val data: ElderlyChatSessionData? = null,
        @SerializedName("request_id")
        val requestId: String? = null,
        val stage: String? = null
    ) : Envelope

    private data class DoneResponse(
        override val code: Int = 0,
        override val message: String? = null,
        val data: ElderlyChatDoneData? = null
    ) : Envelope

    private data class ErrorData(
        val message: String? = null
    )

    private data class ErrorResponse(
        val code: Int,
        val message: String? = null,
        val data: ErrorData? = null
    )

    private data class MetaResponse(
        override val code: Int,
        override val message: String? = null,
        val data: ElderlyChatMetaData? = null
    ) : Envelope

    private data class MusicSearchResponse(
        override val code: Int,
        override val message: String? = null,
        val data: MusicSearchData? = null
    ) : Envelope

    private data class TokenData(
        val content: String? = null
    )

    private data class TokenResponse(
        override val code: Int,
        override val message: String? = null,
        val data: TokenData? = null
    ) : Envelope

}
