/*
 * Turns server pay data into WeChatPayParams. Null fields become empty strings, and the numeric
 * timestamp becomes decimal text, so isValidFor can check every field.
 */
@file:JvmName("WeChatPayManagerKt")

package com.brinobex.elderly.general.pay

import com.brinobex.elderly.general.api.ShopOrderPayData

fun ShopOrderPayData.toWeChatPayParams(): WeChatPayParams = WeChatPayParams(
    appId = appId.orEmpty(),
    partnerId = partnerId.orEmpty(),
    prepayId = prepayId.orEmpty(),
    packageValue = packageValue.orEmpty(),
    nonceStr = nonceStr.orEmpty(),
    timeStamp = timeStamp?.toString().orEmpty(),
    sign = sign.orEmpty()
)
