// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.param

import com.brinobex.elderly.general.api.Url
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cache.CacheMode
import rxhttp.wrapper.cache.CacheStrategy
import rxhttp.wrapper.converter.GsonConverter

/**
 * What one request is made of: method, URL, headers, fields, file parts and cache settings.
 * RxHttpPlugins.setOnParamAssembly hooks receive it, to add headers.
 */
class Param internal constructor(
    private val url: String,
    private val method: String,
    private val bodyType: BodyType,
) {
    internal enum class BodyType { NONE, JSON, FORM }

    private val headers = Headers.Builder()
    private val fields = mutableListOf<Pair<String, Any?>>()
    private val parts = mutableListOf<MultipartBody.Part>()
    private var assembled = false

    internal var assemblyEnabled = true
    internal var converter: GsonConverter? = null
    internal var cacheKey: String? = null
    internal var cacheValidTime: Long? = null
    internal var cacheMode: CacheMode? = null

    fun addHeader(key: String, value: String): Param = apply { headers.add(key, value) }

    internal fun add(key: String, value: Any?) {
        fields += key to value
    }

    internal fun addPart(part: MultipartBody.Part) {
        parts += part
    }

    internal fun effectiveCacheMode(): CacheMode = cacheMode ?: RxHttpPlugins.cacheMode

    internal fun buildRequest(): Request {
        if (assemblyEnabled && !assembled) {
            assembled = true
            RxHttpPlugins.onParamAssembly?.invoke(this)
        }
        var httpUrl = resolve(url).toHttpUrl()
        if (bodyType == BodyType.NONE) {
            val builder = httpUrl.newBuilder()
            for ((key, value) in fields) if (value != null) builder.addQueryParameter(key, value.toString())
            httpUrl = builder.build()
        }
        val builder = Request.Builder()
            .url(httpUrl)
            .headers(headers.build())
            .method(method, buildBody())
        val mode = effectiveCacheMode()
        if (mode != CacheMode.ONLY_NETWORK) {
            val strategy = CacheStrategy(
                key = cacheKey ?: httpUrl.toString(),
                validTime = cacheValidTime ?: RxHttpPlugins.cacheValidTime,
                mode = mode,
            )
            builder.tag(CacheStrategy::class.java, strategy)
        }
        return builder.build()
    }

    private fun buildBody(): RequestBody? = when (bodyType) {
        BodyType.NONE -> null
        BodyType.JSON -> (converter ?: RxHttpPlugins.converter).convert(LinkedHashMap(fields.toMap()))
        BodyType.FORM -> if (parts.isEmpty()) {
            FormBody.Builder().apply {
                for ((key, value) in fields) if (value != null) add(key, value.toString())
            }.build()
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                for ((key, value) in fields) if (value != null) addFormDataPart(key, value.toString())
                parts.forEach(::addPart)
            }.build()
        }
    }

    private companion object {
        /** Absolute URLs are kept; others are appended to the app's default domain, Url.BASE_URL. */
        fun resolve(url: String): String {
            if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) return url
            return Url.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
        }
    }
}
