/*
 * Lists the outcomes of launching a mini program, each with its toast text; only Sent counts as
 * success.
 */
package com.brinobex.elderly.general.share

enum class WeChatMiniProgramResult(val toastText: String) {
    Sent("已拉起微信小程序"),
    MissingAppId("未配置微信 AppID，无法拉起小程序"),
    MissingMiniProgramId("小程序原始 ID 不能为空"),
    WeChatNotInstalled("未安装微信"),
    SendFailed("拉起小程序失败");

    val isSuccess: Boolean
        get() = this == Sent
}
