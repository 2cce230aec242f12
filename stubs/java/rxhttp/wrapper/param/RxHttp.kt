// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.param

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.source
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cache.CacheInterceptor
import rxhttp.wrapper.cache.CacheMode
import rxhttp.wrapper.converter.GsonConverter

/**
 * One request being built. [P] is the parameter type (always [Param] here) and [R] the concrete
 * request class, which every builder method returns. A relative URL is resolved against
 * Url.BASE_URL when the request is built.
 */
abstract class RxHttp<P, R : RxHttp<P, R>> internal constructor(internal val param: Param) : BaseRxHttp() {
    private var okClient: OkHttpClient? = null
    private var connectTimeoutMillis: Long? = null
    private var readTimeoutMillis: Long? = null

    @Suppress("UNCHECKED_CAST")
    private val self: R get() = this as R

    /** A JSON field (postJson), form field (postForm) or query parameter (get); null skips it in forms and queries. */
    fun add(key: String, value: Any?): R = self.also { param.add(key, value) }

    fun addHeader(key: String, value: String): R = self.also { param.addHeader(key, value) }

    /** false: RxHttpPlugins.setOnParamAssembly does not run for this request. */
    fun setAssemblyEnabled(enabled: Boolean): R = self.also { param.assemblyEnabled = enabled }

    /** Send this request with [client] instead of the one given to RxHttpPlugins.init. */
    fun setOkClient(client: OkHttpClient): R = self.also { okClient = client }

    fun setConverter(converter: GsonConverter): R = self.also { param.converter = converter }

    fun connectTimeout(millis: Long): R = self.also { connectTimeoutMillis = millis }

    fun readTimeout(millis: Long): R = self.also { readTimeoutMillis = millis }

    fun setCacheKey(key: String): R = self.also { param.cacheKey = key }

    fun setCacheValidTime(millis: Long): R = self.also { param.cacheValidTime = millis }

    fun setCacheMode(mode: CacheMode): R = self.also { param.cacheMode = mode }

    /** The OkHttp request: headers (after the assembly hook), URL and body. */
    fun buildRequest(): Request = param.buildRequest()

    /** The client this request is sent with: timeouts applied and, when caching, the cache interceptor first. */
    val okHttpClient: OkHttpClient
        get() {
            val base = okClient ?: RxHttpPlugins.okClient ?: RxHttpPlugins.defaultClient
            val caching = param.effectiveCacheMode() != CacheMode.ONLY_NETWORK
            if (connectTimeoutMillis == null && readTimeoutMillis == null && !caching) return base
            return base.newBuilder().apply {
                connectTimeoutMillis?.let { connectTimeout(it, TimeUnit.MILLISECONDS) }
                readTimeoutMillis?.let { readTimeout(it, TimeUnit.MILLISECONDS) }
                if (caching) interceptors().add(0, CacheInterceptor(RxHttpPlugins.getCacheOrThrow()))
            }.build()
        }

    override fun newCall(): Call = okHttpClient.newCall(buildRequest())

    companion object {
        @JvmStatic
        fun get(url: String): RxHttpNoBodyParam = RxHttpNoBodyParam(Param(url, "GET", Param.BodyType.NONE))

        @JvmStatic
        fun postJson(url: String): RxHttpJsonParam = RxHttpJsonParam(Param(url, "POST", Param.BodyType.JSON))

        @JvmStatic
        fun postForm(url: String): RxHttpFormParam = RxHttpFormParam(Param(url, "POST", Param.BodyType.FORM))
    }
}

/** GET: add() puts query parameters. */
class RxHttpNoBodyParam internal constructor(param: Param) : RxHttp<Param, RxHttpNoBodyParam>(param)

/** POST with a JSON object body built from add() by the converter. */
class RxHttpJsonParam internal constructor(param: Param) : RxHttp<Param, RxHttpJsonParam>(param)

/** POST form; multipart once a file or part is added. */
class RxHttpFormParam internal constructor(param: Param) : RxHttp<Param, RxHttpFormParam>(param) {

    fun addFile(key: String, file: File): RxHttpFormParam = also {
        val type = URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull()
        param.addPart(MultipartBody.Part.createFormData(key, file.name, file.asRequestBody(type)))
    }

    /** Streams [uri] through the ContentResolver each time the body is written. */
    fun addPart(context: Context, key: String, fileName: String?, uri: Uri): RxHttpFormParam = also {
        val resolver = context.contentResolver
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = resolver.getType(uri)?.toMediaTypeOrNull()

            override fun contentLength(): Long =
                runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L

            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri) ?: throw java.io.FileNotFoundException("Cannot open $uri")
                input.source().use { sink.writeAll(it) }
            }
        }
        val name = fileName ?: uri.lastPathSegment ?: key
        param.addPart(MultipartBody.Part.createFormData(key, name, body))
    }
}
