/*
 * Picks a device ID in priority order, serial first and then the ANDROID_ID value, accepting each
 * only if it is non-blank and not "unknown".
 */
package com.brinobex.elderly.general.api

internal fun resolveDeviceId(
    hasPrivacyConsent: Boolean,
    readSerial: () -> String?,
    readAndroidId: () -> String?,
): String {
    // Without consent, neither reader lambda is invoked.
    if (!hasPrivacyConsent) return ""
    return readSerial()
        ?.takeIf { it.isValidDeviceId() }
        ?: readAndroidId()?.takeIf { it.isValidDeviceId() }
        ?: ""
}

internal fun String?.isValidDeviceId(): Boolean =
    !isNullOrBlank() && !equals("unknown", ignoreCase = true)
