/*
 * Pairs the interest groups with a separate flat list of ids read from the selected_ids key.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V2InterestResponse(
    val groups: List<V2InterestGroup>? = null,
    @SerializedName("selected_ids")
    val selectedIds: List<Int>? = null
)
