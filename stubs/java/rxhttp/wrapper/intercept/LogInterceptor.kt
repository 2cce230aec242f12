// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.intercept

import java.util.logging.Logger
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request line and the reply's status and time through java.util.logging ("RxHttp"). */
class LogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logger.info("--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            logger.info("<-- FAILED ${request.method} ${request.url}: $e")
            throw e
        }
        val ms = (System.nanoTime() - start) / 1_000_000
        logger.info("<-- ${response.code} ${request.method} ${request.url} (${ms}ms)")
        return response
    }

    private companion object {
        val logger: Logger = Logger.getLogger("RxHttp")
    }
}
