/*
 * Checks what App.onCreate leaves in place under Robolectric: the Application is App, MMKVUtils
 * can store and read back a value, and RxHttpManager holds an HTTP client. It then checks that an
 * API call made without privacy consent fails with an IllegalStateException instead of reaching
 * the backend.
 */
package com.brinobex.elderly.general.app

import androidx.test.core.app.ApplicationProvider
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.RxHttpManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.brinobex.elderly.backend.StandInBackend

/** App.onCreate runs its init; nothing goes to the servers before privacy consent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    // Started first, so the app's hosts (read once, api/Url.kt) point at it in every later test.
    private val backend = StandInBackend.shared

    @Test
    fun appInitPreparesStorageAndNetwork() {
        assertTrue("application is ${app.javaClass}", app is App)
        // A write-then-read round trip, so the check passes only if storage is usable straight
        // after start.
        MMKVUtils.put("app_start_probe", "ok")
        assertEquals("ok", MMKVUtils.getString("app_start_probe"))
        assertNotNull(RxHttpManager.httpClient)
    }

    @Test
    fun requestsWaitForPrivacyConsent() {
        assertFalse(PrivacyConsentManager.hasConsent(app))
        try {
            runBlocking { ApiService.getFamilyProduct() }
            fail("a request went out before consent")
        } catch (e: IllegalStateException) {
            assertEquals("请先阅读并同意隐私政策", e.message)
        }
    }
}
