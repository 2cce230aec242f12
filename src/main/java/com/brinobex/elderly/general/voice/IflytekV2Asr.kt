/*
 * Streams 16 kHz mono 16-bit PCM to a speech-recognition WebSocket service and reports the running
 * transcript. start signs a URL, opens the socket with a new Session as its listener, and
 * schedules a 58-second stop timer and a 75-second failure timer. write and stop pass through to
 * the current Session, which queues audio until the socket opens, numbers frames with seq and ends
 * with a status-2 frame. Each incoming message updates an IflytekTranscript, whose text goes to
 * onResult with the owner id. Any failure disposes the Session once and calls onError, and
 * starting again disposes the previous Session.
 */
package com.brinobex.elderly.general.voice

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.collections.ArrayDeque
import com.brinobex.elderly.general.api.Url
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private const val HOST = "iat.cn-huabei-1.xf-yun.com"
private const val SIGNED_PATH = "/v1"

// 58 秒 16kHz、16 位单声道 PCM 的字节数
private const val MAX_AUDIO_BYTES = 58 * 16_000 * 2

internal class IflytekV2Asr(
    private val appId: String,
    private val apiKey: String,
    private val apiSecret: String,
    private val onResult: (Long, String, Boolean) -> Unit,
    private val onError: (Long, Int, String) -> Unit,
) {
    /**
     * A read timeout of zero turns the read timeout off, so a quiet socket stays open; the
     * 75-second timer in start bounds the whole session instead.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()
    /**
     * One thread runs the timers of every session; their callbacks lock the Session, not this
     * object.
     */
    private val timers = Executors.newSingleThreadScheduledExecutor()
    private var current: Session? = null

    @Synchronized
    fun start(owner: Long, eos: Int): Int {
        // Disposing first cancels the old socket and timers, and the old Session ignores any late
        // callbacks because its disposed flag is set.
        current?.dispose()
        return try {
            // eos is clamped to 600..60,000, so 100 becomes 600 and 90,000 becomes 60,000; the
            // value is sent only in the first frame.
            val session = Session(owner, eos.coerceIn(600, 60_000))
            current = session
            // Until onOpen sets opened, write only queues audio on this Session.
            session.socket = client.newWebSocket(Request.Builder().url(signedUrl()).build(), session)
            // limit ends the upload gracefully at 58 s; timeout fails the session with -4 at 75 s
            // unless a final result has already disposed it.
            session.limit = timers.schedule({ session.stop(cancel = false) }, 58L, TimeUnit.SECONDS)
            session.timeout = timers.schedule({ session.fail(-4, "语音识别超时，请重试") }, 75L, TimeUnit.SECONDS)
            0
        } catch (e: Exception) {
            // Any exception while building or connecting returns -4; a return of 0 only means the
            // connection attempt started.
            current?.dispose(); current = null; -4
        }
    }

    @Synchronized
    fun write(audio: ByteArray): Int = current?.write(audio) ?: -1

    @Synchronized
    fun stop(cancel: Boolean) {
        current?.stop(cancel)
    }

    /**
     * The string that is signed has three lines: host, the GMT date and the request line. The HMAC
     * is Base64-encoded into the authorization text, and that whole text is Base64-encoded again
     * as a query parameter. Locale.US keeps the day and month names in English. HttpUrl escapes
     * the parameters, and the scheme is then switched to wss (ws for a local `elderly.server`).
     */
    private fun signedUrl(): String {
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val base = "host: $HOST\ndate: $date\nGET $SIGNED_PATH HTTP/1.1"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256")) }
        val signature = b64(mac.doFinal(base.toByteArray()))
        val authorization = "api_key=\"$apiKey\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"$signature\""
        return "${Url.localServerOr("https://$HOST")}$SIGNED_PATH".toHttpUrl().newBuilder()
            .addQueryParameter("authorization", b64(authorization.toByteArray()))
            .addQueryParameter("date", date)
            .addQueryParameter("host", HOST)
            .build().toString().replaceFirst("http", "ws")
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Holds the state of one start call and also acts as the WebSocket listener. Its entry points
     * lock the Session, so socket callbacks, timer callbacks and caller writes don't interleave.
     * Once disposed is true it never resets.
     */
    private inner class Session(private val owner: Long, private val eos: Int) : WebSocketListener() {
        private val transcript = IflytekTranscript()
        private val pending = ArrayDeque<ByteArray>()
        var socket: WebSocket? = null
        var limit: ScheduledFuture<*>? = null
        var timeout: ScheduledFuture<*>? = null
        private var opened = false
        private var ended = false
        private var disposed = false
        // Counts the frames sent; 0 means the next frame is the first one, which carries the
        // parameters and status 0.
        private var seq = 0
        private var bytesSent = 0

        fun write(audio: ByteArray): Int {
            synchronized(this) {
                if (disposed || ended) return 0
                // The chunk that would cross the cap is dropped and the stream ends instead. For
                // example, with 1,855,000 bytes already sent, a 3,200-byte chunk triggers stop.
                if (bytesSent + audio.size > MAX_AUDIO_BYTES) {
                    stop(cancel = false)
                    return 0
                }
                bytesSent += audio.size
                if (!opened) {
                    // Copied so the queued bytes stay the same even if the caller later changes
                    // its array.
                    pending.addLast(audio.copyOf())
                } else if (!send(audio, status = if (seq == 0) 0 else 1)) {
                    return -4
                }
                return 0
            }
        }

        @Synchronized
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that opens after dispose is cancelled at once.
            if (disposed) return webSocket.cancel()
            socket = webSocket; opened = true
            // Queued chunks are sent in order before any newer write, because write and this
            // method share the Session lock.
            while (pending.isNotEmpty()) {
                if (!send(pending.removeFirst(), if (seq == 0) 0 else 1)) {
                    fail(-4, "语音上传失败，请重试")
                    return
                }
            }
            // If stop came before the socket opened, the end frame that stop held back is sent
            // now, after the queued audio.
            if (ended) sendEnd()
        }

        @Synchronized
        fun stop(cancel: Boolean) {
            if (disposed) return
            // Cancelling sends no end frame and calls neither onResult nor onError.
            if (cancel) return dispose()
            if (ended) return
            ended = true
            if (opened) sendEnd()
        }

        private fun sendEnd() {
            // If no frame has been sent yet, an empty status-0 frame goes first so the parameters
            // arrive before the status-2 end frame.
            if (seq == 0 && !send(ByteArray(0), 0)) {
                fail(-4, "语音上传失败，请重试"); return
            }
            if (!send(ByteArray(0), 2)) fail(-4, "语音上传失败，请重试")
        }

        private fun send(audio: ByteArray, status: Int): Boolean {
            val payload = JSONObject()
            val header = JSONObject().put("app_id", appId).put("status", status)
            val root = JSONObject().put("header", header)
            // Only the first frame carries the recognition parameters, including the clamped eos.
            if (seq == 0) {
                val iat = JSONObject().put("domain", "spark_asr_v2").put("language", "zh_cn")
                    .put("accent", "mandarin").put("dwa", "wpgs").put("eos", eos)
                    .put("result", JSONObject().put("encoding", "utf8").put("compress", "raw").put("format", "json"))
                root.put("parameter", JSONObject().put("iat", iat))
            }
            val audioPayload = JSONObject()
                .put("encoding", "raw").put("sample_rate", 16_000).put("channels", 1)
                .put("bit_depth", 16).put("seq", ++seq).put("status", status).put("audio", b64(audio))
            root.put("payload", payload.put("audio", audioPayload))
            // Returns false when the socket is null or OkHttp refuses the message, for example
            // after a close or when its outgoing queue is full.
            return socket?.send(root.toString()) == true
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (disposed) return
            try {
                val root = JSONObject(text)
                val header = root.getJSONObject("header")
                val code = header.optInt("code")
                if (code != 0) return fail(code, header.optString("message"))
                val result = root.optJSONObject("payload")?.optJSONObject("result")
                // A result is final when the header status or the result status is 2, or when the
                // decoded text sets ls.
                var final = header.optInt("status") == 2 || result?.optInt("status") == 2
                val encoded = result?.optString("text").orEmpty()
                if (encoded.isNotEmpty()) {
                    // result.text is Base64-encoded JSON. Only the first candidate in each cw list
                    // of its ws array is appended.
                    val json = JSONObject(String(Base64.decode(encoded, Base64.DEFAULT)))
                    val error = json.optInt("ret", 0)
                    if (error != 0) return fail(error, "语音识别失败")
                    final = final || json.optBoolean("ls")
                    if (json.has("sn")) {
                        val text = buildString {
                            val words = json.optJSONArray("ws")
                            for (i in 0 until (words?.length() ?: 0)) {
                                val candidates = words!!.getJSONObject(i).optJSONArray("cw")
                                append(candidates?.optJSONObject(0)?.optString("w").orEmpty())
                            }
                        }
                        // pgs and rg are read from the decoded JSON first and fall back to the
                        // result object. For pgs "rpl" with rg [2,4], the range 2..4 is passed to
                        // update along with sn; any other mode or rg length passes null.
                        val mode = json.optString("pgs", result?.optString("pgs").orEmpty())
                        val ranges = json.optJSONArray("rg") ?: result?.optJSONArray("rg")
                        val replaceRange = if (mode == "rpl" && ranges != null && ranges.length() == 2) {
                            ranges.getInt(0)..ranges.getInt(1)
                        } else null
                        transcript.update(json.getInt("sn"), text, replaceRange)
                    }
                }
                // The text is read before dispose, so the callback gets the final transcript; this
                // local name shadows the field.
                val transcript = transcript.text
                // A final result closes the socket normally; the later onClosed calls fail, which
                // returns early because disposed is already true.
                if (final) dispose(close = true)
                // A message with no text and no final flag produces no callback.
                if (encoded.isNotEmpty() || final) onResult(owner, transcript, final)
            } catch (e: Exception) {
                // Malformed JSON, a missing header or bad Base64 ends the session with -4.
                fail(-4, "语音识别结果解析失败，请重试")
            }
        }

        @Synchronized
        fun fail(code: Int, message: String) {
            if (disposed) return
            // Disposing before onError means each session reports at most one error, even if
            // several callbacks fail.
            dispose() ; onError(owner, code, message)
        }

        fun dispose(close: Boolean = false) {
            synchronized(this) {
                disposed = true; pending.clear(); limit?.cancel(false); timeout?.cancel(false)
                // close sends close code 1000 and lets queued messages go out first; cancel drops
                // the connection at once.
                if (close) socket?.close(1000, "complete") else socket?.cancel()
            }
        }

        // All of these listener callbacks go through fail, so once the session is disposed they
        // report nothing.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail(-4, "语音服务连接失败，请检查网络或服务配置")
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = fail(-4, "语音连接已断开，请重试")
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the server's close code completes the close handshake before the session is
            // failed.
            webSocket.close(code, reason); fail(-4, "语音连接已断开，请重试")
        }
    }
}
