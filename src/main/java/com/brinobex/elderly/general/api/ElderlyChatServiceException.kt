/*
 * Reports a chat service failure, appending the request id in parentheses when one is present.
 */
package com.brinobex.elderly.general.api

class ElderlyChatServiceException(
  message: String,
  val code: Int? = null,
  val requestId: String? = null,
  val stage: String? = null,
) : IllegalStateException(
  if (requestId == null) message else "$message（request_id=$requestId）",
)
