/*
 * Tracks whether the current login was already invalidated and publishes a pending TokenExpired
 * event. handleTokenExpired clears the login once per session. Acknowledging removes the event,
 * and onLoginSucceeded re-arms the handling. The methods are synchronized, so concurrent 401s
 * clear the login only once.
 */
package com.brinobex.elderly.general.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthSessionState(
    private val readToken: () -> String,
    private val clearLogin: () -> Unit
) {
    private val pending = MutableStateFlow<AuthSessionEvent?>(null)
    private var invalidated = false
    val events: StateFlow<AuthSessionEvent?> = pending.asStateFlow()

    @Synchronized
    fun handleTokenExpired(requestAuthorization: String? = null) {
        val currentToken = readToken()
        // A 401 for a token that has since been replaced does not end the current session.
        if (requestAuthorization != null &&
            currentToken.isNotBlank() &&
            requestAuthorization != "Bearer $currentToken"
        ) {
            return
        }
        // `invalidated` stays true after acknowledgement, so later 401s do nothing until
        // onLoginSucceeded.
        if (invalidated) return
        invalidated = true
        clearLogin()
        pending.value = AuthSessionEvent.TokenExpired
    }

    @Synchronized
    fun acknowledgeTokenExpired() {
        pending.value = null
    }

    @Synchronized
    fun onLoginSucceeded() {
        invalidated = false
        pending.value = null
    }
}
