/*
 * Carries a single nullable highlight integer parsed from a JSON reply.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyHighlightResponse(
    @SerializedName("highlight") val highlight: Int? = null,
)
