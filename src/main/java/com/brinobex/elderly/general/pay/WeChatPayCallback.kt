/*
 * Pairs a pay outcome with a rising version so that repeated outcomes stay distinct.
 */
package com.brinobex.elderly.general.pay

data class WeChatPayCallback(
    val version: Long,
    val outcome: WeChatPayOutcome
)
