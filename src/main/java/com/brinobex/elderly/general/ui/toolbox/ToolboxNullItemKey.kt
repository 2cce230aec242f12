/*
 * Key function that returns null for every item passed to it.
 */
package com.brinobex.elderly.general.ui.toolbox

internal object ToolboxNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
