/*
 * Keeps the pending binding as JSON text in a SavedStateHandle under a single key. Saving null
 * removes that key.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

import androidx.lifecycle.SavedStateHandle
import com.google.gson.Gson

internal class SavedHealthDeviceBindingStore(
    private val handle: SavedStateHandle,
) : HealthDeviceBindingStore {
    override fun load(): HealthDevicePendingBinding? {
        val binding = handle.get<String>(BINDING_KEY)?.let(::decodePendingHealthDeviceBinding)
        // An entry that fails to decode is removed, so later loads do not read it again.
        if (binding == null) handle.remove<String>(BINDING_KEY)
        return binding
    }

    override fun save(binding: HealthDevicePendingBinding?) {
        if (binding == null) handle.remove<String>(BINDING_KEY)
        else handle[BINDING_KEY] = Gson().toJson(binding)
    }

    private companion object {
        const val BINDING_KEY = "health_device_measurement_session"
    }
}
