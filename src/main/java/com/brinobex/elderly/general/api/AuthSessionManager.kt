/*
 * A process-wide holder that wires AuthSessionState to AppConfig, so checks read the live token
 * and expiry clears the stored login. Observers watch events and acknowledge them, and a
 * successful login re-arms expiry handling.
 */
package com.brinobex.elderly.general.api

import com.brinobex.elderly.general.app.AppConfig

import kotlinx.coroutines.flow.StateFlow

object AuthSessionManager {
    private val state = AuthSessionState(
        readToken = { AppConfig.token },
        clearLogin = { AppConfig.clearLogin() }
    )
    val events: StateFlow<AuthSessionEvent?> = state.events

    fun handleTokenExpired(requestAuthorization: String? = null) =
        state.handleTokenExpired(requestAuthorization)

    fun acknowledgeTokenExpired() = state.acknowledgeTokenExpired()

    fun onLoginSucceeded() = state.onLoginSucceeded()
}
