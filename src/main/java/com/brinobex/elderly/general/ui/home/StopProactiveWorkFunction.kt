/*
 * Wraps the view model's stopOwnedProactiveWork as a bound no-argument function, so it can be
 * handed over as a plain callback.
 */
package com.brinobex.elderly.general.ui.home


internal class StopProactiveWorkFunction(
    private val receiver: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        (receiver as HomeViewModel).stopOwnedProactiveWork()
    }
}
