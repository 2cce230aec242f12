/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.brinobex.elderly.general.ui.events

object ItemContentTypeNull : Function1<Any?, Nothing?> {
    operator override fun invoke(item: Any?): Nothing? {
        return null
    }
}
