/*
 * Presents a given HomeViewModel's requestIntentPermission as a suspending permission-to-Boolean
 * function, so callers need no reference to the view model and each call suspends until it
 * answers.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.permission.AppPermission


internal class IntentPermissionRequestSecond(
    private val receiver: HomeViewModel,
) : suspend (AppPermission) -> Boolean {
    override suspend fun invoke(permission: AppPermission): Boolean {
        return (receiver as HomeViewModel).requestIntentPermission(permission)
    }
}
