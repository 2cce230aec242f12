/*
 * Suspends while collecting the coordinator's pending token, skipping nulls and passing each token
 * to the welcome collector.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.filterNotNull

internal suspend fun observePendingLoginWelcome(homeViewModel: HomeViewModel) {
    LoginWelcomeCoordinator.pendingToken
        .filterNotNull()
        .collect(LoginWelcomeCollector(homeViewModel))
}
