/*
 * Holds the fields of a chat completion payload read through Gson, with snake_case keys mapped by
 * SerializedName, and turns them into an IntentData. asIntentData fills gaps from an optional
 * earlier IntentData, so a payload that omits intent, slots, confidence or actions keeps the
 * earlier values.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ElderlyChatDoneData(
    val reply: String? = null,
    @SerializedName("partial_reply") val partialReply: String? = null,
    @SerializedName("final_response") val finalResponse: String? = null,
    val interrupted: Boolean = false,
    @SerializedName("session_id") val sessionId: String? = null,
    val intent: String? = null,
    @SerializedName("intent_name") val intentName: String? = null,
    val confidence: Double? = null,
    @SerializedName("task_completed") val taskCompleted: Boolean = false,
    val slots: Slots? = null,
    @SerializedName("need_ask") val needAsk: Boolean = false,
    @SerializedName("ask_question") val askQuestion: String? = null,
    @SerializedName("session_persisted") val sessionPersisted: Boolean? = null,
    val actions: List<ElderlyChatAction>? = null,
    @SerializedName("scene_id") val sceneId: String? = null,
    @SerializedName("request_id") val requestId: String? = null,
    @SerializedName("remind_at") val remindAt: String? = null,
    val repeat: JsonElement? = null,
) {
    /**
     * A blank or null intent falls back, so intent "  " with a fallback intent of "remind" yields
     * "remind".
     */
    fun asIntentData(fallback: IntentData? = null): IntentData {
        val effectiveSlots = slots ?: fallback?.slots
        // Top-level remindAt/repeat take precedence over the values inside the slots
        val mergedSlots =
            if (effectiveSlots != null || remindAt != null || repeat != null) {
                (effectiveSlots ?: Slots()).copy(
                    remindAt = remindAt ?: effectiveSlots?.remindAt,
                    repeat = repeat ?: effectiveSlots?.repeat,
                )
            } else {
                // Reached only when neither this payload nor the fallback has slots and both
                // top-level remindAt and repeat are null.
                null
            }
        // needAsk, askQuestion and reply come only from this payload. Reply is taken from
        // finalResponse, not from reply or partialReply. Actions end as an empty list rather than
        // null.
        return IntentData(
            intent = intent?.takeIf { it.isNotBlank() } ?: fallback?.intent,
            slots = mergedSlots,
            confidence = confidence ?: fallback?.confidence,
            needAsk = needAsk,
            askQuestion = askQuestion,
            finalResponse = finalResponse,
            actions = actions ?: fallback?.actions ?: emptyList(),
            remindAt = remindAt,
            repeat = repeat,
        )
    }
}
