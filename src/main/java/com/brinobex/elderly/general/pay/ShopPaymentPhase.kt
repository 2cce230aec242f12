/*
 * Steps of a shop payment, from idle through WeChat launch to confirmation.
 */
package com.brinobex.elderly.general.pay

enum class ShopPaymentPhase {
    Idle,
    Preparing,
    WaitingForWeChat,
    Confirming
}
