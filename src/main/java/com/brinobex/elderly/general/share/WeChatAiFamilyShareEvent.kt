/*
 * Pairs a share outcome with a version so that repeated equal outcomes stay distinct.
 */
package com.brinobex.elderly.general.share

data class WeChatAiFamilyShareEvent(
    val version: Long,
    val outcome: WeChatAiFamilyShareOutcome
)
