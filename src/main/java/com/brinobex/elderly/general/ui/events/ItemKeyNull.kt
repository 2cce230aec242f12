/*
 * Key function that returns null for every item, whatever its argument.
 */
package com.brinobex.elderly.general.ui.events

object ItemKeyNull : Function1<Any?, Nothing?> {
    operator override fun invoke(item: Any?): Nothing? {
        return null
    }
}
