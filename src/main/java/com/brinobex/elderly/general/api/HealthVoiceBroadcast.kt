/*
 * Voice broadcast payload whose lists and text fields may each be null.
 */
package com.brinobex.elderly.general.api

data class HealthVoiceBroadcast(
    val advices: List<String>?,
    val attention: List<String>?,
    val normal: List<String>?,
    val text: String?,
    val title: String?,
    val updated_at: String?,
)
