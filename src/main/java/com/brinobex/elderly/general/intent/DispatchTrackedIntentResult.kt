/*
 * Asks for one permission through the supplied suspend callback and returns whether it was
 * granted.
 */
package com.brinobex.elderly.general.intent

import com.brinobex.elderly.general.permission.AppPermission
import kotlin.jvm.internal.Ref

internal suspend fun dispatchTrackedIntentResult(
    permission: AppPermission,
    requestPermission: suspend (AppPermission) -> Boolean,
    permissionDenied: Ref.BooleanRef,
): Boolean {
    val granted = requestPermission(permission)
    // Only a refusal touches the flag, so a later grant never clears an earlier denial.
    if (!granted) permissionDenied.element = true
    return granted
}
