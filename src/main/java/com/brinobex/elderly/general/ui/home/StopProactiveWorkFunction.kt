/*
 * Wraps the view model's stopOwnedProactiveWork as a bound no-argument function, so it can be
 * handed over as a plain callback.
 */
package com.brinobex.elderly.general.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class StopProactiveWorkFunction(
    receiver: HomeViewModel,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "stopOwnedProactiveWork", "stopOwnedProactiveWork()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as HomeViewModel).stopOwnedProactiveWork()
    }
}
