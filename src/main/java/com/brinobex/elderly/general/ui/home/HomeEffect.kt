/*
 * Models one-off home screen events for the UI to act on: showing a message, requesting a
 * permission, or navigating to a route.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.permission.AppPermission
import kotlinx.coroutines.CompletableDeferred

sealed interface HomeEffect {
    data class ShowMessage(val message: String) : HomeEffect
    /**
     * The handler completes result with the permission outcome, so the sender can await it.
     */
    data class RequestPermission(
        val permission: AppPermission,
        val result: CompletableDeferred<Boolean>
    ) : HomeEffect

    data class Navigate(val route: String) : HomeEffect
}
