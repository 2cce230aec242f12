/*
 * Failure reasons that the controller attaches to its Failed and Uncertain phases.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

internal enum class HealthDeviceIssue {
    LoginRequired,
    InvalidResponse,
    QueryFailed,
    ScanFailed,
    OccupationUnknown
}
