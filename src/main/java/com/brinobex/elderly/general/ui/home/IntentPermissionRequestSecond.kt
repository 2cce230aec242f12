/*
 * Presents a given HomeViewModel's requestIntentPermission as a suspending permission-to-Boolean
 * function, so callers need no reference to the view model and each call suspends until it
 * answers.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.permission.AppPermission

import kotlin.jvm.internal.FunctionReferenceImpl

private class IntentPermissionRequestSecond(
    receiver: HomeViewModel,
) : FunctionReferenceImpl(2, receiver, HomeViewModel::class.java, "requestIntentPermission", "requestIntentPermission(Lcom/brinobex/elderly/general/permission/AppPermission;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (AppPermission) -> Boolean {
    override suspend fun invoke(permission: AppPermission): Boolean {
        return (receiver as HomeViewModel).requestIntentPermission(permission)
    }
}
