/*
 * Generic form of the health device POST, where the reply type comes from the reified type
 * argument.
 */
package com.brinobex.elderly.general.api

import com.blankj.utilcode.util.AppUtils
import com.brinobex.elderly.general.app.AppConfig
import rxhttp.toAwait
import rxhttp.wrapper.param.RxHttp

internal suspend inline fun <reified T : Any> healthDeviceRequest(url: String, parameter: String, value: String, occupying: Boolean): T {
    // With no current owner it fails with code 401 before sending.
    val requestOwner = currentDeviceRequestOwner()
        ?: throw HealthDeviceRequestFailure("401", "登录状态已失效，请重新登录")
    val token = AppConfig.token
    val builder = RxHttp.postJson(url).setAssemblyEnabled(false)
        .addHeader("App-Version", AppUtils.getAppVersionName())
        .addHeader("OS-Type", "android")
        .addHeader("SN", ApiHeaderProvider.getDeviceId())
        .addHeader("Authorization", "Bearer $token")
        .add(parameter, value)
    // When occupying, a copy of the shared client is used that does not retry on connection
    // failure or follow redirects.
    if (occupying) builder.setOkClient(RxHttpManager.getHttpClient()!!.newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build())

    // The parser gets the captured owner, a callback that re-reads the owner, and a check that the
    // token is unchanged. A null result becomes an exception.
    return builder.toAwait(HealthDeviceResponseParser<T>(T::class.java, requestOwner,
        { currentDeviceRequestOwner().orEmpty() }, { AppConfig.token == token })).await() ?: throw IllegalStateException("Missing health device response")
}
