/*
 * Builds one OkHttpClient with auth and error-logging interceptors, a file-backed cookie jar,
 * HTTP/1.1 only and 60-second timeouts. It then hands that client to RxHttpPlugins with a Gson
 * converter, a disk cache and a per-request header hook. init must run first, because
 * clearLocalCache uses the cache it sets.
 */
package com.brinobex.elderly.general.api

import android.app.Application
import cn.velravel.common.kt.logE
import com.blankj.utilcode.util.AppUtils
import com.brinobex.elderly.general.app.PrivacyConsentManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cache.CacheMode
import rxhttp.wrapper.converter.GsonConverter
import rxhttp.wrapper.cookie.CookieStore

object RxHttpManager {
    /**
     * Stays null until init runs; httpClient exposes it read-only.
     */
    private var client: OkHttpClient? = null

    val httpClient: OkHttpClient?
        get() = client

    @JvmName("currentHttpClient")
    fun getHttpClient(): OkHttpClient? = client

    fun init(application: Application) {
        // Uses internal cache storage when external storage is unavailable, and keeps cookies and
        // the HTTP cache there.
        val cacheDir = application.externalCacheDir ?: application.cacheDir
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthSessionInterceptor())
            .addInterceptor(NetworkErrorInterceptor { request, error ->
                logE("网络请求失败：${request.method} ${request.url.host}${request.url.encodedPath}，${error::class.java.simpleName}: ${error.message}", "HTTP")
            })
            .protocols(listOf(Protocol.HTTP_1_1))
            .cookieJar(CookieStore(File(cacheDir, "RxHttpCookie")))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        client = okHttpClient
        // 10L * 1024L * 1024L is a 10 MiB cache, and the ONLY_NETWORK default means stored
        // responses are not read.
        RxHttpPlugins.init(okHttpClient)
            .setConverter(GsonConverter.create())
            .setCache(File(cacheDir, "RxHttpCache"), 10L * 1024L * 1024L, CacheMode.ONLY_NETWORK, 1000L)
            .setOnParamAssembly { param ->
                if (!PrivacyConsentManager.hasConsent(application)) {
                    // Throwing here stops every request until privacy consent is recorded.
                    error("请先阅读并同意隐私政策")
                }

                param.addHeader("App-Version", AppUtils.getAppVersionName())
                param.addHeader("OS-Type", "android")
                // Sends SN only for a non-blank device id, and Authorization only when non-null.
                ApiHeaderProvider.getDeviceId()
                    .takeIf { it.isNotBlank() }
                    ?.let { param.addHeader("SN", it) }
                ApiHeaderProvider.getAuthorization()?.let { authorization ->
                    param.addHeader("Authorization", authorization)
                }
            }
    }

    suspend fun clearLocalCache() {
        withContext(Dispatchers.IO) {
            // Runs on IO because the cache lives on disk.
            RxHttpPlugins.getCacheOrThrow().removeAll()
        }
    }
}
