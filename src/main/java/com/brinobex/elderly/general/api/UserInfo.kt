/*
 * Holds a user record read from JSON by Gson, with one nullable property per key so a response may
 * carry any subset of fields.
 */
package com.brinobex.elderly.general.api

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, so keys
 * absent from the JSON stay null instead of failing the parse. Unannotated properties use their
 * own names as JSON keys. Annotated ones map to snake_case keys. For userName, Gson reads either
 * "user_name" or "username" but always writes "user_name".
 */
data class UserInfo(
    val id: Long? = null,
    @com.google.gson.annotations.SerializedName("user_id")
    val userId: String? = null,
    val name: String? = null,
    @com.google.gson.annotations.SerializedName(value = "user_name", alternate = ["username"])
    val userName: String? = null,
    val phone: String? = null,
    val age: Int? = null,
    val sex: Int? = null,
    val gender: String? = null,
    @com.google.gson.annotations.SerializedName("user_mobile")
    val userMobile: String? = null,
    @com.google.gson.annotations.SerializedName("agency_id")
    val agencyId: Long? = null,
    val institution: String? = null,
    val team: String? = null,
    val birthday: String? = null,
    @com.google.gson.annotations.SerializedName("avatar_name")
    val avatarName: String? = null,
    @com.google.gson.annotations.SerializedName("interest_ids")
    val interestIds: List<Int>? = null,
    @com.google.gson.annotations.SerializedName("has_profile")
    val hasProfile: Boolean? = null,
    @com.google.gson.annotations.SerializedName("avatar_id")
    val avatarId: Int? = null,
    @com.google.gson.annotations.SerializedName("channel_bound")
    val channelBound: Boolean? = null,
    @com.google.gson.annotations.SerializedName("channel_code")
    val channelCode: String? = null,
    @com.google.gson.annotations.SerializedName("promoter_name")
    val promoterName: String? = null,
    @com.google.gson.annotations.SerializedName("promoter_type")
    val promoterType: Int? = null
)
