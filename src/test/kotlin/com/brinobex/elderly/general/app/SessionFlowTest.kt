package com.brinobex.elderly.general.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login session from the app's start, logged in on the stand-in backend: refresh, expiry, log out, cancel account. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * A getter rather than a stored value, so each access returns the Application Robolectric made
     * for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() = resetAppState(app)

    @Test
    fun tokenNearExpiryIsRefreshedOnResume() {
        loginThroughBackend(app, backend, "13900000203")
        val oldToken = AppConfig.token
        // Resets the stored token's life to 60, which is inside the one-day window
        // SessionRulesTest pins down, so a refresh is due at launch; the assert requires that the
        // update was accepted.
        assertTrue(AppConfig.updateToken(oldToken, 60))
        launchFromLauncher(app).use {
            // waitForApp idles the main looper on each check, so the refresh reply resumed there
            // can store its new token.
            compose.waitForApp { AppConfig.token != oldToken }
            assertTrue(AppConfig.isLogin)
            // The refreshed token has a fresh expiry, outside the refresh window again.
            assertFalse(AppConfig.shouldRefreshToken())
        }
    }
    @Test
    fun sessionEndedOnTheServerReturnsToLogin() {
        loginThroughBackend(app, backend, "13900000002")
        runBlocking { ApiService.logout() }
        launchFromLauncher(app).use {
            compose.waitForText("登录/注册")
            assertFalse(AppConfig.isLogin)
        }
    }

    @Test
    fun logOutFromSettingsReturnsToLogin() {
        loginThroughBackend(app, backend, "13900000003")
        launchFromLauncher(app).use {
            compose.onNodeWithText("设置").performClick()
            // The entry may lie below the visible part of the settings page, so it is scrolled
            // into view before the click.
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.onNodeWithText("确认退出").performClick()
            compose.waitForText("登录/注册")
            assertFalse(AppConfig.isLogin)
            assertTrue("POST /api/elder/v1/logout" in backend.calls)
        }
    }

    @Test
    fun cancelAccountInTwoStepsReturnsToLogin() {
        loginThroughBackend(app, backend, "13900000004")
        launchFromLauncher(app).use {
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("注销账号").performScrollTo().performClick()
            // Cancelling takes two confirmations, 继续注销 and then 确认注销; the destroy request is
            // expected only after both.
            compose.onNodeWithText("继续注销").performClick()
            compose.onNodeWithText("确认注销").performClick()
            compose.waitForText("登录/注册")
            assertFalse(AppConfig.isLogin)
            assertTrue("POST /api/elder/v1/user/destroy" in backend.calls)
        }
    }
}
