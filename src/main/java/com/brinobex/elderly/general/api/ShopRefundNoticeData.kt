/*
 * Holds the refund notice text and a service phone, both nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopRefundNoticeData(
    @SerializedName("service_phone")
    val servicePhone: String? = null,
    val notice: String? = null
)
