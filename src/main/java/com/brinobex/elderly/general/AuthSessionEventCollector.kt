/*
 * Flow collector for auth-session events. On token expiry it stops the home reminder, sends the
 * user to the login screen and then acknowledges the expiry. A null value does nothing.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController

import com.brinobex.elderly.general.api.AuthSessionEvent
import com.brinobex.elderly.general.api.AuthSessionManager
import com.brinobex.elderly.general.nav.navigateToLogin
import com.brinobex.elderly.general.ui.home.HomeViewModel

import kotlinx.coroutines.flow.FlowCollector

// ========== 鉴权失效导航收集器 Start ==========
internal class AuthSessionEventCollector(
    private val homeViewModel: HomeViewModel,
    private val navController: NavHostController
) : FlowCollector<AuthSessionEvent?> {
    override suspend fun emit(value: AuthSessionEvent?) {
        when (value) {
            AuthSessionEvent.TokenExpired -> {
                homeViewModel.onReminderHomeStopped()
                navController.navigateToLogin()
                // Acknowledging last means an exception from either step above leaves the expiry
                // unacknowledged.
                AuthSessionManager.acknowledgeTokenExpired()
            }
            // Null stands for no pending event, so it is skipped without touching navigation or
            // the view model.
            null -> Unit
        }
    }
}
// ========== 鉴权失效导航收集器 End ==========
