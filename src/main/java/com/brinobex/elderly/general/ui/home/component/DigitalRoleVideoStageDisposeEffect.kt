/*
 * When the effect leaves composition, every player in DigitalRolePlayerPool is released.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.DisposableEffectResult

@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class DigitalRoleVideoStageDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        DigitalRolePlayerPool.releaseAll()
    }
}
