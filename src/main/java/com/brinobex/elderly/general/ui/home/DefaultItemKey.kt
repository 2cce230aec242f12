/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.brinobex.elderly.general.ui.home

private object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
