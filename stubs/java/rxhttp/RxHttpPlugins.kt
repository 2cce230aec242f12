// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp

import java.io.File
import okhttp3.OkHttpClient
import rxhttp.wrapper.cache.CacheMode
import rxhttp.wrapper.cache.ResponseCache
import rxhttp.wrapper.converter.GsonConverter
import rxhttp.wrapper.param.Param

/** Process-wide settings every RxHttp request starts from. */
object RxHttpPlugins {
    @Volatile internal var okClient: OkHttpClient? = null
        private set
    @Volatile internal var converter: GsonConverter = GsonConverter.create()
        private set
    @Volatile internal var cache: ResponseCache? = null
        private set
    @Volatile internal var cacheMode: CacheMode = CacheMode.ONLY_NETWORK
        private set
    @Volatile internal var cacheValidTime: Long = Long.MAX_VALUE
        private set
    @Volatile internal var onParamAssembly: ((Param) -> Unit)? = null
        private set

    /** The client every request uses unless it calls setOkClient. */
    fun init(client: OkHttpClient): RxHttpPlugins = apply { okClient = client }

    /** Converter for postJson bodies. */
    fun setConverter(converter: GsonConverter): RxHttpPlugins = apply { this.converter = converter }

    /** Disk cache in [directory] of at most [maxSize] bytes; default mode and entry lifetime (ms). */
    fun setCache(directory: File, maxSize: Long, cacheMode: CacheMode, cacheValidTime: Long): RxHttpPlugins = apply {
        cache = ResponseCache(directory, maxSize)
        this.cacheMode = cacheMode
        this.cacheValidTime = cacheValidTime
    }

    /** Runs on every request with assembly enabled (the default) when it is built, before it is sent. */
    fun setOnParamAssembly(onParamAssembly: (Param) -> Unit): RxHttpPlugins = apply {
        this.onParamAssembly = onParamAssembly
    }

    fun getCacheOrThrow(): ResponseCache =
        cache ?: throw IllegalStateException("Call RxHttpPlugins.setCache() first")

    internal val defaultClient: OkHttpClient by lazy { OkHttpClient() }
}
