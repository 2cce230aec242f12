/*
 * Models a Gson-parsed product reply: sale flag, the Product, quota count and QuotaState, plus any
 * UnpaidOrder, each null when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyProductResponse(
    @SerializedName("on_sale") val onSale: Boolean? = null,
    val product: Product? = null,
    @SerializedName("quota_count") val quotaCount: Long? = null,
    @SerializedName("quota_state") val quotaState: QuotaState? = null,
    @SerializedName("unpaid_order") val unpaidOrder: UnpaidOrder? = null,
)
