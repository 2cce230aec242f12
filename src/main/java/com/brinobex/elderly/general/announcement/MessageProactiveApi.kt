/*
 * Sends one proactive announcement request to the AI chat stream (the same SSE endpoint as a chat
 * turn, with `message_proactive` in the body) and returns the first result
 * MessageProactiveResponseParser makes of its events. HTTP 404 means the session expired
 * (ElderlyChatSessionExpiredException); a stream that closes without a result fails.
 */
package com.brinobex.elderly.general.announcement

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.brinobex.elderly.general.api.ElderlyChatServiceException
import com.brinobex.elderly.general.api.ElderlyChatSessionExpiredException
import com.brinobex.elderly.general.api.RxHttpManager
import com.brinobex.elderly.general.api.Url
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import rxhttp.wrapper.param.RxHttp

/** The reply text of a done payload: final_response, else reply. */
internal fun replyText(data: JsonObject): String? =
    listOf("final_response", "reply").firstNotNullOfOrNull { key ->
        data.get(key)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
    }

/** What was said before the reply was cut short. */
internal fun fallbackReplyText(data: JsonObject): String? =
    data.get("partial_reply")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

internal object MessageProactiveApi {
    private const val STREAM_TIMEOUT_SECONDS = 120L
    private val gson = GsonBuilder().serializeNulls().create()

    suspend fun request(body: MessageProactiveRequest): MessageProactiveResult {
        val client = (RxHttpManager.getHttpClient() ?: throw ElderlyChatServiceException("网络组件尚未初始化"))
            .newBuilder().readTimeout(STREAM_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
        // Built through RxHttp so the common headers (token, device) are added as for a chat turn.
        val request: Request = RxHttp.postJson(Url.ELDERLY_AI_CHAT_STREAM)
            .addHeader("Accept", "text/event-stream")
            .buildRequest()
            .newBuilder()
            .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return suspendCancellableCoroutine { continuation ->
            val source = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    if (!continuation.isActive) return
                    val result = try {
                        MessageProactiveResponseParser.parse(type, data) ?: return
                    } catch (t: Throwable) {
                        eventSource.cancel()
                        continuation.resumeWithException(t)
                        return
                    }
                    eventSource.cancel()
                    continuation.resume(result)
                }

                override fun onClosed(eventSource: EventSource) {
                    if (continuation.isActive) continuation.resumeWithException(ElderlyChatServiceException("主动播报未返回结果"))
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    if (!continuation.isActive) return
                    val error = when {
                        response?.code == 404 -> ElderlyChatSessionExpiredException()
                        else -> t ?: ElderlyChatServiceException("主动播报连接失败")
                    }
                    continuation.resumeWithException(error)
                }
            })
            continuation.invokeOnCancellation { source.cancel() }
        }
    }
}
