package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/** 机构列表项。兼容字段：id / name，以及 institution_id / institution_name、agency_id / agency_name。 */
data class InstitutionData(
    @SerializedName(value = "id", alternate = ["institution_id", "agency_id"])
    val id: Long? = null,
    @SerializedName(value = "name", alternate = ["institution_name", "agency_name"])
    val name: String? = null
)
