/*
 * Auto-sends a preset question only when its text is non-blank and the history count is known and
 * at most one.
 */
package com.brinobex.elderly.general.ui.home

internal const val AUTO_USER_QUESTION_ID_PREFIX = "auto-user-question-"

fun shouldAutoSendAiFamilyUserQuestion(
  userQuestion: String?,
  historyMessageCount: Int?,
): Boolean {
  return !userQuestion.isNullOrBlank() &&
      historyMessageCount != null &&
      historyMessageCount <= 1
}
