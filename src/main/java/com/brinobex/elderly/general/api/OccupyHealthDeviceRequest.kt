/*
 * Sends a health device occupy or scan POST with one JSON field and parses the reply as a scan
 * response.
 */
package com.brinobex.elderly.general.api

import com.blankj.utilcode.util.AppUtils
import com.brinobex.elderly.general.app.AppConfig
import rxhttp.toAwait
import rxhttp.wrapper.param.RxHttp

suspend fun occupyHealthDeviceRequest(url: String, parameter: String, value: String, occupying: Boolean): HealthDeviceScanResponse {
    // With no current owner it fails with code 401 before any network call.
    val requestOwner = currentDeviceRequestOwner()
        ?: throw HealthDeviceRequestFailure("401", "登录状态已失效，请重新登录")
    // The token is captured before sending, so the parser can later test whether it still equals
    // the current token.
    val token = AppConfig.token
    val builder = RxHttp.postJson(url).setAssemblyEnabled(false)
        .addHeader("App-Version", AppUtils.getAppVersionName())
        .addHeader("OS-Type", "android")
        .addHeader("SN", ApiHeaderProvider.getDeviceId())
        .addHeader("Authorization", "Bearer $token")
        .add(parameter, value)
    // Occupying calls use a copy of the shared client with no retry on connection failure and no
    // redirects.
    if (occupying) builder.setOkClient(RxHttpManager.getHttpClient()!!.newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build())
    return builder.toAwait(HealthDeviceResponseParser<HealthDeviceScanResponse>(HealthDeviceScanResponse::class.java, requestOwner,
        { currentDeviceRequestOwner().orEmpty() }, { AppConfig.token == token })).await()
        ?: throw IllegalStateException("Missing health device response")
}
