/*
 * Decodes a pending binding from JSON text, or returns null when the text is not one.
 */
@file:JvmName("HealthDeviceScanViewModelKt")

package com.brinobex.elderly.general.ui.scan.healthdevice

import com.google.gson.Gson
import com.google.gson.JsonParser

// JSON carrying a non-blank "uuid" is not a saved binding.
internal fun decodePendingHealthDeviceBinding(raw: String): HealthDevicePendingBinding? =
    runCatching {
        // Malformed text or a non-object root throws here, and runCatching turns that into null.
        val json = JsonParser.parseString(raw).asJsonObject
        // A JSON null uuid counts as absent. An object or array uuid throws, which also gives
        // null.
        val isDeviceQr = json.get("uuid")?.takeUnless { it.isJsonNull }?.asString?.isNotBlank() == true
        if (isDeviceQr) null
        else Gson().fromJson(json, HealthDevicePendingBinding::class.java)
    }.getOrNull()
