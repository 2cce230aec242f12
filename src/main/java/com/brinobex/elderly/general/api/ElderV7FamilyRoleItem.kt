package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

// ------------------------------------------------------------------------
// 家庭角色列表 (FamilyRolesList)
// ------------------------------------------------------------------------
data class ElderV7FamilyRoleItem(
    val id: Long? = null,
    val avatar: String? = null,
    @SerializedName("call_name") val callName: String? = null,
    val relation: String? = null,
    val age: Int? = null,
    @SerializedName("chat_count") val chatCount: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("can_chat") val canChat: Boolean? = null,
    @SerializedName("generate_state") val generateState: String? = null,
    @SerializedName("user_question") val userQuestion: String? = null,
    val missing: List<String>? = null,
    val profile: ElderV7FamilyProfile? = null
)
