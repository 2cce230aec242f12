/*
 * A content-type function for lazy list items that gives every item the content type null.
 */
package com.brinobex.elderly.general.ui.toolbox

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
