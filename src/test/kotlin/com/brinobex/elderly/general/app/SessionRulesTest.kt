/*
 * Checks the pure session functions against a fixed clock `now` and a one-day window `day` in
 * milliseconds, so no Android runtime is involved.
 */
package com.brinobex.elderly.general.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session rules AppConfig applies at start and on resume. */
class SessionRulesTest {
    private val day = 24 * 60 * 60 * 1000L
    private val now = 1_000_000_000_000L

    @Test
    fun sessionIsValidOnlyWithTokenUserAndFutureExpiry() {
        assertTrue(hasValidLoginSession("t", now + 1, now, hasUserInfo = true))
        assertFalse(hasValidLoginSession("", now + day, now, hasUserInfo = true))
        // An expiry equal to now already counts as expired, so the comparison is strict.
        assertFalse(hasValidLoginSession("t", now, now, hasUserInfo = true))
        assertFalse(hasValidLoginSession("t", now + day, now, hasUserInfo = false))
    }

    @Test
    fun refreshIsDueWithinADayOfExpiry() {
        // Ten hours left is under one day, so a refresh is due.
        assertTrue(shouldRefreshToken("t", now + 10 * 60 * 60 * 1000L, now, day))
        assertFalse(shouldRefreshToken("t", now + 2 * day, now, day))
        // An expiry of 0 never triggers a refresh, even though it lies in the past.
        assertFalse(shouldRefreshToken("t", 0L, now, day))
        assertFalse(shouldRefreshToken("", now + 1, now, day))
    }
}
