/*
 * Receives WeChat SDK callbacks and turns share results into toasts and server reports. Each
 * incoming intent goes to WeChatShareManager.handleIntent with this activity as the event handler,
 * which leads to onReq or onResp. The activity finishes after every callback, or at once if the
 * intent is not handled. For a confirmed album share, a report runs on a companion-level IO scope.
 * That scope is not tied to this activity, so the report can finish after the activity has closed.
 */
package com.brinobex.elderly.general.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.ToastUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.share.WeChatAiFamilyShareOutcome
import com.brinobex.elderly.general.share.WeChatAlbumShareConfirmation
import com.brinobex.elderly.general.share.WeChatAlbumShareEvents
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.ui.events.applyConfirmedAlbumShare
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private companion object {
        private const val TAG = "微信分享"
        /**
         * SupervisorJob stops one failed report from cancelling later reports started on the same
         * scope.
         */
        private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later getIntent() call returns this newest WeChat
        // callback instead of the first one.
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        WeChatShareManager.onRequest(req)
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        // The album confirmation is handled on its own, apart from the toast logic below, so a
        // confirmed album share can both report and show a toast.
        WeChatShareManager.handleAlbumShareResponse(baseResp)?.let { confirmation ->
            handleConfirmedAlbumShare(confirmation)
        }
        // Failed shows the failure toast, and any other non-null outcome shows nothing. Null means
        // the response is not an AI family share, so the fallback chain runs.
        when (WeChatShareManager.handleAiFamilyShareResponse(baseResp)) {
            WeChatAiFamilyShareOutcome.Failed -> ToastUtils.showShort(R.string.share_error_send_failed)
            null -> when {
                WeChatShareManager.isAlbumShareResponse(baseResp) -> ToastUtils.showShort(
                    WeChatShareManager.responseToastText(baseResp)
                )
                baseResp is WXLaunchMiniProgram.Resp -> ToastUtils.showShort(
                    WeChatShareManager.miniProgramResponseText(baseResp.errCode)
                )
                else -> logI("微信回调（未处理业务）：type=${baseResp?.type}，errCode=${baseResp?.errCode}", TAG)
            }
            else -> Unit
        }
        // Finishes on every branch, so a response never leaves this activity open.
        finish()
    }

    /**
     * With no report target, success is signalled at once. With a target, the report runs off the
     * main thread, and a failed report still signals success, so the share counts as done even
     * without the server count.
     */
    private fun handleConfirmedAlbumShare(confirmation: WeChatAlbumShareConfirmation) {
        val reportTarget = confirmation.reportTarget
        if (reportTarget == null) {
            WeChatAlbumShareEvents.notifySuccess()
            return
        }
        reportScope.launch {
            runCatching {
                ApiService.reportMomentShare(
                    reportTarget.type,
                    reportTarget.month,
                    reportTarget.photoId
                )
            }.onSuccess { data ->
                logI("相册分享成功，转发上报完成：type=${reportTarget.type}，month=${reportTarget.month}，photoId=${reportTarget.photoId}，shareCount=${data.shareCount}", TAG)
                // This call runs on an IO dispatcher thread, not the main thread.
                applyConfirmedAlbumShare(reportTarget, data.shareCount)
            }.onFailure { throwable ->
                logE("相册分享转发上报失败：${throwable.message}", TAG)
                WeChatAlbumShareEvents.notifySuccess()
            }
        }
    }

    private fun handleWeChatIntent(intent: Intent?) {
        // When handleIntent returns false, the activity closes now instead of waiting for onReq or
        // onResp.
        if (!WeChatShareManager.handleIntent(this, intent, this)) {
            finish()
        }
    }
}
