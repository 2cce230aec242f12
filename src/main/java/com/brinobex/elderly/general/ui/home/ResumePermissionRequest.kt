/*
 * Acts on the parked permission request by asking the requester again while its result is still
 * awaited.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.permission.AppPermissionRequester

internal class ResumePermissionRequest(
    private val requester: AppPermissionRequester,
    private val pendingPermission: MutableState<HomeEffect.RequestPermission?>
) : () -> Unit {
    override fun invoke() {
        val request = pendingPermission.value
        if (request?.result?.isActive == true) {
            requester.request()
        } else {
            // Covers both an empty slot and a request whose result is already done, freeing the
            // slot for new requests.
            pendingPermission.value = null
        }
    }
}
