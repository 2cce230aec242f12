/*
 * Holds the signed fields for one WeChat Pay request. It checks them against the configured app id
 * and fixed limits, then copies them into the SDK's PayReq.
 */
package com.brinobex.elderly.general.pay

import com.tencent.mm.opensdk.modelpay.PayReq

data class WeChatPayParams(
    val appId: String,
    val partnerId: String = ShopPartnerId,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
) {
    /**
     * Every condition must hold. The app id must match the configured one, the package value is
     * fixed, and the text fields must be non-blank within their caps. The timestamp must be 1 to
     * 10 digits and above zero: 1234567890 passes, while 0 and 12345678901 fail.
     */
    fun isValidFor(configuredAppId: String): Boolean =
        configuredAppId.startsWith("wx") &&
            appId == configuredAppId &&
            appId.length <= MaxAppIdLength &&
            partnerId == ShopPartnerId &&
            partnerId.isNotBlank() &&
            partnerId.length <= MaxPartnerIdLength &&
            prepayId.isNotBlank() &&
            prepayId.length <= MaxPrepayIdLength &&
            packageValue == "Sign=WXPay" &&
            nonceStr.isNotBlank() &&
            nonceStr.length <= MaxNonceLength &&
            timeStamp.length in 1..10 &&
            timeStamp.all { it in '0'..'9' } &&
            (timeStamp.toLongOrNull() ?: 0L) > 0L &&
            sign.isNotBlank() &&
            sign.length <= MaxSignLength

    fun toPayReq(): PayReq = PayReq().also { request ->
        request.appId = appId
        // Set from the constant. isValidFor already requires partnerId to equal it.
        request.partnerId = ShopPartnerId
        request.prepayId = prepayId
        request.packageValue = packageValue
        request.nonceStr = nonceStr
        request.timeStamp = timeStamp
        request.sign = sign
    }

    private companion object {
        const val ShopPartnerId = "PARTNER_ID_PLACEHOLDER"
        const val MaxAppIdLength = 32
        const val MaxPartnerIdLength = 32
        const val MaxPrepayIdLength = 64
        const val MaxNonceLength = 32
        const val MaxSignLength = 512
    }
}
