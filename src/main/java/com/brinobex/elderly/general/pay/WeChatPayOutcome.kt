/*
 * Maps a WeChat pay response code to an outcome with its toast text.
 */
package com.brinobex.elderly.general.pay

import com.tencent.mm.opensdk.modelbase.BaseResp

enum class WeChatPayOutcome(val toastText: String) {
    AwaitingConfirmation("微信支付已返回，请以订单状态为准"),
    Cancelled("已取消微信支付"),
    Failed("微信支付未完成，请查看订单状态");

    companion object {
        fun fromErrorCode(errorCode: Int): WeChatPayOutcome = when (errorCode) {
            // OK only means awaiting confirmation, because the order status decides the result.
            // Any code other than OK or cancel, including unknown codes, counts as failed.
            BaseResp.ErrCode.ERR_OK -> AwaitingConfirmation
            BaseResp.ErrCode.ERR_USER_CANCEL -> Cancelled
            else -> Failed
        }
    }
}
