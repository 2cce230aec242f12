/*
 * Function object that pops one entry off the nav controller's back stack.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val receiver: NavHostController
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.popBackStack()
    }
}
