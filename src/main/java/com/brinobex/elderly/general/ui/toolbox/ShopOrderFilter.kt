/*
 * Order list filters paired with the value sent to the API; ALL carries null.
 */
package com.brinobex.elderly.general.ui.toolbox

enum class ShopOrderFilter(val apiValue: String?) {
    ALL(null),
    DONE("done"),
    REFUNDED("refunded")
}
