/*
 * Refreshed token and its expires_in value, both null when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class RefreshTokenData(
    val token: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Int? = null
)
