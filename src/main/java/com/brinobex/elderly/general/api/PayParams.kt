/*
 * Payment parameters parsed by Gson. The JSON key package is a Kotlin keyword, so SerializedName
 * maps it onto payParamsPackage, while the other keys keep their own names.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class PayParams(
    @SerializedName("appid") val appid: String? = null,
    @SerializedName("noncestr") val noncestr: String? = null,
    @SerializedName("package") val payParamsPackage: String? = null,
    @SerializedName("partnerid") val partnerid: String? = null,
    @SerializedName("prepayid") val prepayid: String? = null,
    @SerializedName("sign") val sign: String? = null,
    @SerializedName("timestamp") val timestamp: Long? = null,
)
