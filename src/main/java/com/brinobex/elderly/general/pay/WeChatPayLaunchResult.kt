/*
 * Results of trying to launch WeChat Pay, each with its user-facing toast text.
 */
package com.brinobex.elderly.general.pay

enum class WeChatPayLaunchResult(val toastText: String) {
    Sent("已调起微信支付"),
    InvalidParams("微信支付参数无效"),
    WeChatNotInstalled("请先安装微信"),
    UnsupportedVersion("当前微信版本不支持支付，请升级微信"),
    SendFailed("微信支付调起失败，请稍后重试")
}
