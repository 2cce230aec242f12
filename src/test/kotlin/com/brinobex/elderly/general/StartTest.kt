package com.brinobex.elderly.general

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.general.api.LoginData
import com.brinobex.elderly.general.api.UserInfo
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.testing.FakeAndroidKeyStore
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.resetAppState
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: MainActivity from the launcher intent opens on `login` (consent first) or on `home`. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun freshInstall() = resetAppState(app)

    @Test
    fun freshInstallOpensLoginWithConsentDialog() {
        launchFromLauncher(app).use {
            compose.onNodeWithText("协议与隐私保护").assertExists()
        }
    }

    @Test
    fun consentAndValidLoginOpensHome() {
        FakeAndroidKeyStore.install()
        PrivacyConsentManager.grantConsent(app)
        assertTrue(AppConfig.setLoginData(LoginData(token = "t1", expiresIn = 7 * 24 * 3600, user = UserInfo(id = 1))))
        launchFromLauncher(app).use {
            compose.onNodeWithText("扫一扫").assertExists()
            compose.onNodeWithText("协议与隐私保护").assertDoesNotExist()
        }
    }
}
