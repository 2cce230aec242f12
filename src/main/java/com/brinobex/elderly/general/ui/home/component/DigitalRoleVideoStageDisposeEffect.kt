/*
 * When the effect leaves composition, every player in DigitalRolePlayerPool is released.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.DisposableEffectResult

private class DigitalRoleVideoStageDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        DigitalRolePlayerPool.releaseAll()
    }
}
