/*
 * Posts one JSON field to a health device endpoint with app, device and bearer token headers, then
 * parses the reply as a device status response.
 */
package com.brinobex.elderly.general.api

import com.blankj.utilcode.util.AppUtils
import com.brinobex.elderly.general.app.AppConfig
import rxhttp.toAwait
import rxhttp.wrapper.param.RxHttp

suspend fun getHealthDeviceStatusRequest(url: String, parameter: String, value: String, occupying: Boolean): HealthDeviceStatusResponse {
    // With no current owner it fails with code 401 before any network call.
    val requestOwner = currentDeviceRequestOwner()
        ?: throw HealthDeviceRequestFailure("401", "登录状态已失效，请重新登录")
    // The token is captured once, so the parser's check compares the current token against the one
    // this request was sent with.
    val token = AppConfig.token
    val builder = RxHttp.postJson(url).setAssemblyEnabled(false)
        .addHeader("App-Version", AppUtils.getAppVersionName())
        .addHeader("OS-Type", "android")
        .addHeader("SN", ApiHeaderProvider.getDeviceId())
        .addHeader("Authorization", "Bearer $token")
        .add(parameter, value)
    // Occupying calls use a copy of the shared client that neither retries on connection failure
    // nor follows redirects.
    if (occupying) builder.setOkClient(RxHttpManager.getHttpClient()!!.newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build())
    return builder.toAwait(HealthDeviceResponseParser<HealthDeviceStatusResponse>(HealthDeviceStatusResponse::class.java, requestOwner,
        { currentDeviceRequestOwner().orEmpty() }, { AppConfig.token == token })).await()
        ?: throw IllegalStateException("Missing health device response")
}
