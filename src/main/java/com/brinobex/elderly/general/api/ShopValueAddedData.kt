/*
 * Holds jump settings that Gson reads from JSON: a jump type with H5 URL and mini program fields.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Any key absent from the JSON leaves its field null.
 */
data class ShopValueAddedData(
    @SerializedName("jump_type") val jumpType: String? = null,
    @SerializedName("h5_url") val h5Url: String? = null,
    @SerializedName("mini_program_id") val miniProgramId: String? = null,
    val path: String? = null,
    @SerializedName("mini_program_type") val miniProgramType: Int? = null
)
