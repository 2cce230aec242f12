/*
 * Shows the login welcome for each collected token, but only when the coordinator's consume call
 * returns true.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class LoginWelcomeCollector(
    private val homeViewModel: HomeViewModel
) : FlowCollector<String> {
    override suspend fun emit(token: String) {
        if (LoginWelcomeCoordinator.consume(token)) {
            homeViewModel.showLoginWelcome(token)
        }
    }
}
