/*
 * Gson model of a version-check response, mapping snake_case JSON keys onto nullable fields that
 * default to null when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderVersionCheckData(
    @SerializedName("version_number") val versionNumber: String? = null,
    @SerializedName("inside_number") val insideNumber: Int? = null,
    @SerializedName("package_url") val packageUrl: String? = null,
    @SerializedName("package_size") val packageSize: Long? = null,
    val content: String? = null
)
