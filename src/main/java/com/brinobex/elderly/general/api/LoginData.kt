/*
 * Login response with the token, its expires_in lifetime and the user.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
    val user: UserInfo? = null
)
