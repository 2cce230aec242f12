/*
 * Finishes the AI family preview flow after a share result, but only once the page is back in the
 * foreground.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.flow.first

/** 分享完成待处理时，等待页面恢复到 RESUMED 后关闭 AI 组建家庭预览流程。 */
internal suspend fun awaitShareCompletion(
    lifecycleOwner: LifecycleOwner,
    finishAiFamilyCreationFromPreview: () -> Unit,
    shareCompletionPending: MutableState<Boolean>
) {
    if (!shareCompletionPending.value) return
    // StateFlow emits its current value first, so this returns at once if the lifecycle is already
    // RESUMED. Otherwise it suspends until the lifecycle gets there.
    lifecycleOwner.lifecycle.currentStateFlow.first {
        it.isAtLeast(Lifecycle.State.RESUMED)
    }
    // The flag is cleared before finishing, so a repeat call returns early instead of finishing
    // twice.
    shareCompletionPending.value = false
    finishAiFamilyCreationFromPreview()
}
