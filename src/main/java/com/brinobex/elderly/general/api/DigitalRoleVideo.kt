/*
 * Pairs an optional video string with an optional tts string.
 */
package com.brinobex.elderly.general.api

data class DigitalRoleVideo(
    val video: String? = null,
    val tts: String? = null
)
