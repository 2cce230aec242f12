/*
 * Pending device binding: the owner, the scanned QR code, and an expiry time in milliseconds.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

data class HealthDevicePendingBinding(
    val ownerId: String,
    val qrCode: String,
    val expiresAtMillis: Long,
)
