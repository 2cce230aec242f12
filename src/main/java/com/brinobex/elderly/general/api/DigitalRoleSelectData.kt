/*
 * Gson model holding the selected role id, read from the selected_roleid key.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class DigitalRoleSelectData(
    @SerializedName("selected_roleid")
    val selectedRoleId: Int? = null,
)
