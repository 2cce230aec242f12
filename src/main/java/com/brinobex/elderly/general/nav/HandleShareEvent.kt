/*
 * Turns WeChat share events into share state. Sharing starts with a version stamp. Only a newer
 * event can end it: a failure shows a toast, while completion or cancellation only sets a pending
 * flag that awaitShareCompletion acts on.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvent
import com.brinobex.elderly.general.share.WeChatAiFamilyShareOutcome

/** 根据微信分享事件更新状态；完成和取消只标记为待处理，失败时提示。 */
internal fun handleShareEvent(
    shareEvent: State<WeChatAiFamilyShareEvent?>,
    sharing: MutableState<Boolean>,
    shareStartVersion: MutableLongState,
    shareCompletionPending: MutableState<Boolean>
) {
    val event = shareEvent.value ?: return
    // This drops any event when no share is running, and any event whose version is at or below
    // the start stamp. For example, with a start stamp of 5, an event with version 5 comes from an
    // earlier share.
    if (!sharing.value || event.version <= shareStartVersion.longValue) return
    // Clearing sharing first means a second delivery of the same event returns early above.
    sharing.value = false
    when (event.outcome) {
        WeChatAiFamilyShareOutcome.Completed,
        WeChatAiFamilyShareOutcome.Cancelled -> shareCompletionPending.value = true
        WeChatAiFamilyShareOutcome.Failed -> ToastUtils.showShort(R.string.share_error_send_failed)
    }
}
