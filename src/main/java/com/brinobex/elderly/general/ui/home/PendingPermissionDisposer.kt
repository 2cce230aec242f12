/*
 * On disposal, completes any parked permission request with false so whoever awaits its result
 * receives a denial.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PendingPermissionDisposer(
    private val pendingPermission: MutableState<HomeEffect.RequestPermission?>
) : DisposableEffectResult {
    override fun dispose() {
        pendingPermission.value?.result?.complete(false)
    }
}
