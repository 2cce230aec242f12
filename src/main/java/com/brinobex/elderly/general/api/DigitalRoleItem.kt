/*
 * Gson model of a digital role, mapping snake_case JSON keys such as profile_id and fullbody_image
 * onto camelCase properties, with nested voice and videos objects.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so keys missing from the JSON leave that
 * property null.
 */
data class DigitalRoleItem(
    val id: Int? = null,
    @SerializedName("profile_id")
    val profileId: Int? = null,
    val name: String? = null,
    val source: Int? = null,
    val relation: String? = null,
    @SerializedName("call_user")
    val callUser: String? = null,
    @SerializedName("call_role")
    val callRole: String? = null,
    val avatar: String? = null,
    @SerializedName("fullbody_image")
    val fullBodyImage: String? = null,
    @SerializedName("preload_image")
    val preloadImage: String? = null,
    @SerializedName("voice_type")
    val voiceType: Int? = null,
    @SerializedName("voice_select")
    val voiceSelect: Int? = null,
    val voice: DigitalRoleVoice? = null,
    @SerializedName("user_question")
    val userQuestion: String? = null,
    val videos: DigitalRoleVideos? = null,
)
