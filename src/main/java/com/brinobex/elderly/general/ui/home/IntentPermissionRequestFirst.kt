/*
 * Binds requestIntentPermission to one HomeViewModel as a suspending function from a permission to
 * a Boolean, so the request can be passed to code that only knows that function type.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.permission.AppPermission

import kotlin.jvm.internal.FunctionReferenceImpl

private class IntentPermissionRequestFirst(
    receiver: HomeViewModel,
) : FunctionReferenceImpl(2, receiver, HomeViewModel::class.java, "requestIntentPermission", "requestIntentPermission(Lcom/brinobex/elderly/general/permission/AppPermission;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (AppPermission) -> Boolean {
    override suspend fun invoke(permission: AppPermission): Boolean {
        return (receiver as HomeViewModel).requestIntentPermission(permission)
    }
}
