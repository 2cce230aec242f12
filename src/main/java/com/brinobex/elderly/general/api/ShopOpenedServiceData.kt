/*
 * Holds one opened shop service as parsed by Gson, with the snake_case JSON keys mapped onto
 * camelCase properties through SerializedName.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the response leaves that
 * field null.
 */
data class ShopOpenedServiceData(
    val type: Int? = null,
    val name: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("jump_type") val jumpType: String? = null,
    @SerializedName("h5_url") val h5Url: String? = null,
    @SerializedName("mini_program_id") val miniProgramId: String? = null,
    val path: String? = null,
    @SerializedName("mini_program_type") val miniProgramType: Int? = null
)
