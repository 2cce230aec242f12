/*
 * Snapshot of the scan flow: the phase, scanned code, owner, device type, any pending binding, and
 * any issue or server message.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

internal data class HealthDeviceState(
    val phase: HealthDevicePhase = HealthDevicePhase.Idle,
    val qrCode: String = "",
    val ownerId: String? = null,
    val deviceType: Int? = null,
    val pendingBinding: HealthDevicePendingBinding? = null,
    val issue: HealthDeviceIssue? = null,
    val serverMessage: String? = null,
)
