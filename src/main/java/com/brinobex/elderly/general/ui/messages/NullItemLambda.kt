/*
 * A singleton function object that maps any item to null.
 */
package com.brinobex.elderly.general.ui.messages

private object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
