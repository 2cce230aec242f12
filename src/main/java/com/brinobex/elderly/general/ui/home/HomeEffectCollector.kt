/*
 * Handles home screen effects by showing messages, forwarding navigation routes, and parking
 * permission requests in the shared pending slot.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.runtime.MutableState
import cn.velravel.common.kt.show
import kotlinx.coroutines.flow.FlowCollector

internal class HomeEffectCollector(
    private val onNavigate: (String) -> Unit,
    private val pendingPermission: MutableState<HomeEffect.RequestPermission?>
) : FlowCollector<HomeEffect> {
    override suspend fun emit(effect: HomeEffect) {
        when (effect) {
            is HomeEffect.ShowMessage -> effect.message.show()
            is HomeEffect.Navigate -> onNavigate(effect.route)
            is HomeEffect.RequestPermission -> {
                // Reject a new request while another one is still pending
                if (pendingPermission.value != null) {
                    // Completing with false answers the newer request at once as denied.
                    effect.result.complete(false)
                } else if (effect.result.isActive) {
                    // A request is stored only while its result is still active; one that is
                    // already completed or cancelled is ignored.
                    pendingPermission.value = effect
                }
            }
        }
    }
}
