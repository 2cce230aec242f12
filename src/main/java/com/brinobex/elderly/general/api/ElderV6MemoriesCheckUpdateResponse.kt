/*
 * Parses the memories update check; an absent flag stays null rather than false.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV6MemoriesCheckUpdateResponse(
    // 后端返回的字段名为 has_new
    @SerializedName("has_new")
    val hasUpdate: Boolean? = null
)
