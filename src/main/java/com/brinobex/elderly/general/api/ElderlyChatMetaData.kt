/*
 * Holds the metadata the chat service sends with a reply, read by Gson from snake_case JSON keys.
 * asIntentData copies its intent-related fields into an IntentData.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderlyChatMetaData(
  val intent: String? = null,

  @SerializedName("intent_name")
  val intentName: String? = null,

  val confidence: Double? = null,

  @SerializedName("task_completed")
  val taskCompleted: Boolean = false,

  val slots: Slots? = null,

  val actions: List<ElderlyChatAction> = emptyList(),

  @SerializedName("need_ask")
  val needAsk: Boolean = false,

  @SerializedName("ask_question")
  val askQuestion: String? = null,

  @SerializedName("request_id")
  val requestId: String? = null,
) {
  /**
   * Leaves out intentName, taskCompleted and requestId. The other six fields pass through
   * unchanged.
   */
  fun asIntentData(): IntentData {
    return IntentData(
      intent = intent,
      slots = slots,
      confidence = confidence,
      needAsk = needAsk,
      askQuestion = askQuestion,
      actions = actions,
    )
  }
}
