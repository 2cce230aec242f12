/*
 * Thrown when the stored chat session is no longer valid.
 */
package com.brinobex.elderly.general.api

class ElderlyChatSessionExpiredException : IllegalStateException("对话会话已过期")
