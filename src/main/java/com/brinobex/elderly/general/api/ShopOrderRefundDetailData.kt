/*
 * Gson model for a refund detail view that combines order fields with nested refund record and
 * notice objects from the same response.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ShopOrderRefundDetailData(
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    @SerializedName("order_status") val orderStatus: Int? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("pay_money") val payMoney: String? = null,
    val refund: ShopRefundRecordData? = null,
    val notice: ShopRefundNoticeData? = null
)
