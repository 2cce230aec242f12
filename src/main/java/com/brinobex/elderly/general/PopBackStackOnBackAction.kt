/*
 * Function object that pops one entry off the nav controller's back stack when run.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController

internal class PopBackStackOnBackAction(
    private val receiver: NavHostController
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.popBackStack()
    }
}
