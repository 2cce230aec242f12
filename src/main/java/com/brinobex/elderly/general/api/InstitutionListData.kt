/*
 * Paged institution list; Gson fills items from either a "data" or a "list" key.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Paging fields stay null when missing.
 */
data class InstitutionListData(
    @SerializedName(value = "data", alternate = ["list"])
    val items: List<InstitutionData>? = null,
    @SerializedName("current_page")
    val currentPage: Int? = null,
    @SerializedName("per_page")
    val perPage: Int? = null,
    val total: Int? = null
)
