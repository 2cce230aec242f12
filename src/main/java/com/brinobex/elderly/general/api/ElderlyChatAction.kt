/*
 * Chat action with a type and free-form JSON parameters.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonObject

data class ElderlyChatAction(
    val type: String? = null,
    val params: JsonObject? = null
)
