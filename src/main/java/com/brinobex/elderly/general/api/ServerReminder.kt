package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/** 服务端返回的提醒 */
data class ServerReminder(
    val id: Long = 0,
    val content: String = "",
    @SerializedName("role_id")    val roleId: String? = null,
    val repeat: Int = 0,
    @SerializedName("repeat_type") val repeatType: String? = null,
    @SerializedName("repeat_rule") val repeatRule: String? = null,
    @SerializedName("remind_at")   val remindAt: String? = null,
    val status: Int = 1,
    @SerializedName("pause_until")       val pauseUntil: String? = null,
    @SerializedName("pause_expire_at")   val pauseExpireAt: String? = null,
    val source: Int = 1,
    @SerializedName("created_at")  val createdAt: String? = null,
    @SerializedName("updated_at")  val updatedAt: String? = null,
    val name: String? = null,
    @SerializedName("call_role")      val callRole: String? = null,
    @SerializedName("fullbody_image") val fullbodyImage: String? = null,
    @SerializedName("img_file")       val imgFile: String? = null,
    @SerializedName("voice_type")    val voiceType: Int? = null,
    @SerializedName("voice_id")      val voiceId: String? = null,
    val param: String? = null,
    @SerializedName("broadcast_text") val broadcastText: String? = null,
    val platform: Int? = null,
)
