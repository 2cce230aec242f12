/*
 * Launches WeChat Pay, passes intents returned by WeChat to a handler, and publishes each pay
 * response as a versioned callback. pay and handleIntent each build a short-lived SDK API on the
 * application context and always detach it, whether the call succeeds or fails.
 */
package com.brinobex.elderly.general.pay

import android.content.Context
import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WeChatPayManager {
    private const val WeChatAppId = "wx_app_id_placeholder"

    /**
     * Raised only in onResponse and starting at 0, so the first callback has version 1.
     */
    private var callbackVersion: Long = 0
    private val _callback = MutableStateFlow<WeChatPayCallback?>(null)
    val callback: StateFlow<WeChatPayCallback?> = _callback.asStateFlow()

    fun pay(
        context: Context,
        params: WeChatPayParams
    ): WeChatPayLaunchResult {
        if (!params.isValidFor(WeChatAppId)) {
            return WeChatPayLaunchResult.InvalidParams
        }

        val api = WXAPIFactory.createWXAPI(
            context.applicationContext,
            WeChatAppId,
            true
        )
        return try {
            // The checks run in order: registration happens only after the install and level
            // checks pass, and sending happens only after registration succeeds.
            when {
                !api.isWXAppInstalled -> WeChatPayLaunchResult.WeChatNotInstalled
                // Oldest WeChat SDK level that supports payment requests
                api.wxAppSupportAPI < 570425345 ->
                    WeChatPayLaunchResult.UnsupportedVersion
                !api.registerApp(WeChatAppId) ->
                    WeChatPayLaunchResult.SendFailed
                api.sendReq(params.toPayReq()) -> WeChatPayLaunchResult.Sent
                else -> WeChatPayLaunchResult.SendFailed
            }
        } catch (_: Exception) {
            // Any SDK exception is reported as a send failure instead of reaching the caller.
            WeChatPayLaunchResult.SendFailed
        } finally {
            api.detach()
        }
    }

    fun handleIntent(
        context: Context,
        intent: Intent?,
        handler: IWXAPIEventHandler
    ): Boolean {
        // A null intent returns false without creating an SDK object.
        intent ?: return false
        val api = WXAPIFactory.createWXAPI(
            context.applicationContext,
            WeChatAppId,
            true
        )
        return try {
            api.handleIntent(intent, handler)
        } catch (_: Exception) {
            false
        } finally {
            api.detach()
        }
    }

    fun onResponse(resp: BaseResp?): WeChatPayOutcome? {
        // Responses other than pay responses return null and leave the callback flow unchanged.
        if (resp !is PayResp) return null

        val outcome = WeChatPayOutcome.fromErrorCode(resp.errCode)
        // StateFlow ignores a value equal to its current one. The new version lets two Cancelled
        // results in a row, as versions 1 and 2, both reach observers.
        _callback.value = WeChatPayCallback(
            version = ++callbackVersion,
            outcome = outcome
        )
        return outcome
    }
}
