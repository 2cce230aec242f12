/*
 * Drops device replies tied to an outdated login session or stale credentials before the base
 * parser sees them. onParse checks the owner captured at request time against the current owner,
 * then the credential state; a rejected reply has its body closed and raises
 * CancellationException, and any other reply is parsed by the base class.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonParser
import okhttp3.Response
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

class HealthDeviceResponseParser<T>(
    type: Type,
    private val requestOwner: String,
    private val currentOwner: () -> String,
    private val isCredentialCurrent: () -> Boolean = { true }
) : ResponseParser<T>(type) {
    private fun isUnauthorizedResponseCode(response: Response): Boolean {
        if (response.code == 401) return true
        if (!response.isSuccessful) return false
        // peekBody reads up to 1 MiB without consuming the body, so the base parser can still read
        // it; an unparsable or non-object body counts as not unauthorized.
        return runCatching {
            JsonParser.parseString(response.peekBody(1024L * 1024L).string())
                .asJsonObject
                .get("code")
                ?.asInt == 401
        }.getOrDefault(false)
    }

    override fun onParse(response: Response): T {
        if (requestOwner != currentOwner()) {
            response.body.close()
            throw CancellationException("Device request belongs to an obsolete login session")
        }
        // When the credential is no longer current, an unauthorized answer (HTTP 401 or a body
        // with code 401) is dropped instead of being parsed.
        if (!isCredentialCurrent() && (response.code == 401 || isUnauthorizedResponseCode(response))) {
            response.body.close()
            throw CancellationException("Device request uses expired credentials")
        }
        return super.onParse(response)
    }
}
