/*
 * Runs a device API call and rethrows any exception that carries an RxHttp status or API code as
 * HealthDeviceRequestFailure with a user-facing message; all other exceptions propagate unchanged.
 */
package com.brinobex.elderly.general.api

import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

/**
 * Yields the user id only while a non-blank token is stored, otherwise null.
 */
internal fun currentDeviceRequestOwner(): String? = AppConfig.userId.takeIf { AppConfig.token.isNotBlank() }

internal suspend fun <T> deviceRequest(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val code = AuthErrorMapper.errorCode(e)
        throw if (code != null) {
            HealthDeviceRequestFailure(
                code,
                AuthErrorMapper.normalizeApiMessage(code, e.message)
            )
        } else {
            e
        }
    }
}
