/*
 * Lists the two states a health device dialog can show: asking for confirmation, or reporting that
 * the device is in use.
 */
package com.brinobex.elderly.general.ui.scan

internal enum class HealthDeviceDialogState {
    Confirm,
    InUse,
}
