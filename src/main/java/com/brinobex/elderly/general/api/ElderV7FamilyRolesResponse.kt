/*
 * Holds the family roles reply mapped by Gson: an empty flag, the group photo and role items, each
 * null when absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyRolesResponse(
    val empty: Boolean? = null,
    @SerializedName("group_photo") val groupPhoto: String? = null,
    val items: List<ElderV7FamilyRoleItem>? = null
)
