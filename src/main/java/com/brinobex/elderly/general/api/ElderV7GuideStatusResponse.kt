package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

// ------------------------------------------------------------------------
// 引导相关 (Guide)
// ------------------------------------------------------------------------
data class ElderV7GuideStatusResponse(
    @SerializedName("should_show") val shouldShow: Boolean? = null,
    @SerializedName("is_old_user") val isOldUser: Boolean? = null,
    @SerializedName("is_shown") val isShown: Boolean? = null,
    @SerializedName("family_add_state") val familyAddState: Int? = null
)
