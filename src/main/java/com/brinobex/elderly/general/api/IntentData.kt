/*
 * Intent-parsing result with the detected intent, slots and confidence, plus follow-up question,
 * reply text, device-action flag, chat actions and reminder timing.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The repeat field is kept as a raw JsonElement, so its reader must decide its shape.
 */
data class IntentData(
    val intent: String? = null,
    val slots: Slots? = null,
    val confidence: Double? = null,
    @SerializedName("need_ask") val needAsk: Boolean = false,
    @SerializedName("ask_question") val askQuestion: String? = null,
    @SerializedName("final_response") val finalResponse: String? = null,
    @SerializedName("device_action") val deviceAction: Boolean = false,
    val actions: List<ElderlyChatAction> = emptyList(),
    @SerializedName("remind_at") val remindAt: String? = null,
    val repeat: JsonElement? = null
)
