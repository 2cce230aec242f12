/*
 * Holds the id of a digital role plus optional new values; every field but digitalRoleId defaults
 * to null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class DigitalRoleUpdateRequest(
    @SerializedName("digital_roleid")
    val digitalRoleId: Int,
    val name: String? = null,
    val relation: String? = null,
    @SerializedName("call_user")
    val callUser: String? = null,
    @SerializedName("call_role")
    val callRole: String? = null,
    val avatar: String? = null
)
