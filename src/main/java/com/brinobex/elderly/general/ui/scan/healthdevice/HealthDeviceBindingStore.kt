/*
 * Contract to load and save one HealthDevicePendingBinding; load takes no key and gives null when
 * nothing is stored, and saving null clears it.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

interface HealthDeviceBindingStore {
    fun load(): HealthDevicePendingBinding?
    fun save(binding: HealthDevicePendingBinding?)
}
