/*
 * An OkHttp interceptor that reports a 401 together with the request's Authorization header, so
 * stale tokens can be ignored. A request without that header never reports, and the response is
 * always returned as is.
 */
package com.brinobex.elderly.general.api

import okhttp3.Interceptor
import okhttp3.Response

class AuthSessionInterceptor(
    private val onExpired: (String) -> Unit = { AuthSessionManager.handleTokenExpired(it) }
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401) {
            val authorization = response.request.header("Authorization")
            if (authorization != null) {
                onExpired(authorization)
            }
        }
        return response
    }
}
