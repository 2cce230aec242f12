/*
 * Kind of a payment result shown without a payment run: an order already settled, or one that
 * can't be paid.
 */
package com.brinobex.elderly.general.pay

enum class PaymentResultKind {
    Success,
    Failure
}
