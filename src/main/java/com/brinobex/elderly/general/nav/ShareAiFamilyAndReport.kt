/*
 * Starts a WeChat share of the AI family. It resets the sharing flag only for outcomes that will
 * produce no later share event.
 */
package com.brinobex.elderly.general.nav

import android.content.Context

import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatShareResult
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyShareIdentity
import com.brinobex.elderly.general.ui.aifamily.logic.aiFamilyShareToastText
import com.brinobex.elderly.general.ui.aifamily.logic.shareAiFamilyToWeChat

/** 分享 AI 家庭到微信；未发送或出错时复位分享状态并提示。 */
internal suspend fun shareAiFamilyAndReport(
    context: Context,
    identity: AiFamilyShareIdentity,
    sharing: MutableState<Boolean>
) {
    try {
        when (val result = shareAiFamilyToWeChat(context, identity)) {
            // On Sent, sharing stays true. handleShareEvent clears it when the WeChat event
            // arrives.
            WeChatShareResult.Sent -> Unit
            else -> {
                sharing.value = false
                // A toast appears only if aiFamilyShareToastText maps this result to a message.
                result.aiFamilyShareToastText()?.let { ToastUtils.showShort(it) }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        sharing.value = false
        // Any thrown exception gets the same generic failure message.
        ToastUtils.showShort(R.string.afb_msg_create_failed)
    }
}
