/*
 * Returns null for every argument, whatever its type or value.
 */
package com.brinobex.elderly.general.ui.debug

object DebugMmkvNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
