/*
 * A key function that ignores its argument and always returns null.
 */
package com.brinobex.elderly.general.ui.events

object EventCenterV2NullKey : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
