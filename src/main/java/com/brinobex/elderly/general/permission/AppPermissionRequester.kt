/*
 * Wraps a caller-supplied block so that calling request() runs it on demand.
 */
package com.brinobex.elderly.general.permission

class AppPermissionRequester(
    private val requestBlock: () -> Unit
) {
    fun request() {
        requestBlock()
    }
}
