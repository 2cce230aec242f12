/*
 * Binds requestIntentPermission to one HomeViewModel as a suspending function from a permission to
 * a Boolean, so the request can be passed to code that only knows that function type.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.permission.AppPermission


internal class IntentPermissionRequestFirst(
    private val receiver: HomeViewModel,
) : suspend (AppPermission) -> Boolean {
    override suspend fun invoke(permission: AppPermission): Boolean {
        return (receiver as HomeViewModel).requestIntentPermission(permission)
    }
}
