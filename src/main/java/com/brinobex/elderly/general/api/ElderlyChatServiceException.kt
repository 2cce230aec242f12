/*
 * Reports a chat service failure, appending the request id in parentheses when one is present.
 */
package com.brinobex.elderly.general.api

class ElderlyChatServiceException(
  val serviceMessage: String,
  val code: Int? = null,
  val requestId: String? = null,
  val stage: String? = null,
) : IllegalStateException(
  if (requestId == null) serviceMessage else "$serviceMessage（request_id=$requestId）",
)
