/*
 * Describes where a tapped push leads, plus optional message, reminder and generation details.
 */
package com.brinobex.elderly.general.push

data class PushClickTarget(
    val page: String,
    val messageId: String?,
    val reminderId: Long? = null,
    val familyGenerate: PushFamilyGenerateResult? = null
)
