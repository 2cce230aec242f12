/*
 * Refund reason codes paired with labels in display order; text() returns an empty string for null
 * or unknown codes.
 */
package com.brinobex.elderly.general.ui.toolbox

internal object ShopRefundReason {
    const val NOT_NEEDED = 1
    const val BOUGHT_WRONG = 2
    const val DUPLICATE = 3
    const val OTHER = 4

    val options = listOf(
        NOT_NEEDED to "暂时不需要了",
        BOUGHT_WRONG to "买错了",
        DUPLICATE to "重复购买",
        OTHER to "其他原因"
    )

    fun text(reason: Int?): String = options.firstOrNull { it.first == reason }?.second.orEmpty()
}
