/*
 * Gson model of an elder's profile in which every field is nullable and defaults to null, so a
 * reply that lacks keys still parses and callers must handle null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Keys without an annotation, such as id, age, sex and team, bind by property name; user_name
 * falls back to username. Pairs like phone and userMobile come from separate keys and are never
 * merged.
 */
data class ElderProfileData(
    val id: Long? = null,
    @SerializedName("user_id")
    val userId: String? = null,
    val name: String? = null,
    @SerializedName(value = "user_name", alternate = ["username"])
    val userName: String? = null,
    val phone: String? = null,
    @SerializedName("user_mobile")
    val userMobile: String? = null,
    val age: Int? = null,
    val sex: Int? = null,
    val gender: String? = null,
    val birthday: String? = null,
    @SerializedName("agency_id")
    val agencyId: Long? = null,
    val institution: String? = null,
    @SerializedName("medical_history")
    val medicalHistory: MedicalHistoryData? = null,
    val team: String? = null,
    @SerializedName("has_profile")
    val hasProfile: Boolean? = null,
    // 同时接受 avatar_id 与 avatar_code 两种字段名
    @SerializedName(value = "avatar_id", alternate = ["avatar_code"])
    val avatarId: Int? = null,
    @SerializedName("avatar_name")
    val avatarName: String? = null,
    @SerializedName("interest_ids")
    val interestIds: List<Int>? = null,
    // 渠道字段
    @SerializedName("channel_bound")
    val channelBound: Boolean? = null,
    @SerializedName("channel_code")
    val channelCode: String? = null,
    @SerializedName("promoter_name")
    val promoterName: String? = null,
    @SerializedName("promoter_type")
    val promoterType: Int? = null
)
