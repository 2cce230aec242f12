/*
 * A suspending network boundary where status checks a device QR code and scan claims that device.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

import com.brinobex.elderly.general.api.HealthDeviceScanResponse
import com.brinobex.elderly.general.api.HealthDeviceStatusResponse

internal interface HealthDeviceGateway {
    suspend fun status(qrCode: String): HealthDeviceStatusResponse
    suspend fun scan(qrCode: String): HealthDeviceScanResponse
}
