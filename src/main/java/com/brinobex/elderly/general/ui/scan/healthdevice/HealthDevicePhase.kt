/*
 * These are the stages of a health-device scan, as stored in HealthDeviceState.phase.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

internal enum class HealthDevicePhase {
    Idle,
    Checking,
    Confirm,
    Busy,
    Occupying,
    Failed,
    Uncertain,
}
