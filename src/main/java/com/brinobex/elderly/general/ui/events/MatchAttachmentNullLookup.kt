/*
 * Function object that ignores its argument and always returns null.
 */
package com.brinobex.elderly.general.ui.events

object MatchAttachmentNullLookup : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
