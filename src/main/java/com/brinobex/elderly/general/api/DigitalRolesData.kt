/*
 * Holds role items, their total and the selected role id, all nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class DigitalRolesData(
    @SerializedName("selected_roleid")
    val selectedRoleId: Int? = null,
    val total: Int? = null,
    val items: List<DigitalRoleItem>? = null
)
