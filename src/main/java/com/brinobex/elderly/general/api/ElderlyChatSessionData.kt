package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Elderly Chat Session Models
 */

data class ElderlyChatSessionData(
  @SerializedName("session_id")
  val sessionId: String,

  @SerializedName("user_id")
  val userId: String,
)
