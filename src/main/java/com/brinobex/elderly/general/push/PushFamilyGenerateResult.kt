/*
 * Holds a status code and an optional failure reason for a family-generation push.
 */
package com.brinobex.elderly.general.push

data class PushFamilyGenerateResult(
    val status: Int,
    val failReason: String?
)
