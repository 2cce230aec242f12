/*
 * Contract to load and save one HealthDevicePendingBinding; load takes no key and its return type
 * is non-null.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

interface HealthDeviceBindingStore {
    fun load(): HealthDevicePendingBinding
    fun save(binding: HealthDevicePendingBinding)
}
