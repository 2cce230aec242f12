/*
 * Executes the request on the given client, parses the body as family roles, closes the response,
 * and throws when parsing yields null.
 */
package com.brinobex.elderly.general.api

import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun fetchFamilyRoles(
    loggingClient: OkHttpClient,
    request: Request,
): ElderV7FamilyRolesResponse = loggingClient.newCall(request).execute().use { response ->
    ResponseParser<ElderV7FamilyRolesResponse>(FamilyRolesResponseType().type).onParse(response)
        ?: throw IllegalStateException("AI家族响应缺少 data")
}
