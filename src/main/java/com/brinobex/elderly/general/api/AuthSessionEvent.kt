/*
 * Defines the session events published to observers. Token expiry is the only one.
 */
package com.brinobex.elderly.general.api

sealed interface AuthSessionEvent {
    data object TokenExpired : AuthSessionEvent
}
