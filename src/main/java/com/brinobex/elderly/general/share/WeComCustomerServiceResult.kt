/*
 * WeCom customer-service open outcomes, each paired with toast text, where Sent alone pairs with
 * null.
 */
package com.brinobex.elderly.general.share

enum class WeComCustomerServiceResult(val toastText: String?) {
    Sent(null),
    MissingConfig(""),
    PrivacyNotAccepted("请先同意隐私政策"),
    WeChatNotInstalled(""),
    UnsupportedVersion("当前微信版本不支持企业微信客服，请升级微信"),
    SendFailed("打开企业微信客服失败，请稍后重试")
}
