/*
 * Returns null for any argument, so every call yields null.
 */
package com.brinobex.elderly.general.ui.debug

object DebugPushIdsNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
