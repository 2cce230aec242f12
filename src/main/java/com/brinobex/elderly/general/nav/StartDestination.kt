/*
 * Chooses the first screen. It returns home only when privacy consent is given and the user is
 * logged in, and login otherwise; for example, a logged-in user without consent gets login.
 */
package com.brinobex.elderly.general.nav

import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager

object StartDestination {
    fun route(): String = resolveStartDestination(
        hasPrivacyConsent = PrivacyConsentManager.hasConsent(),
        isLoggedIn = AppConfig.isLogin,
    )
}

fun resolveStartDestination(
    hasPrivacyConsent: Boolean,
    isLoggedIn: Boolean,
): String = if (hasPrivacyConsent && isLoggedIn) {
    "home"
} else {
    "login"
}
