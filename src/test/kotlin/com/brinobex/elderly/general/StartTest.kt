/*
 * Launches MainActivity the way the launcher does and checks the first screen it shows.
 * resetAppState runs before each test, so the two tests share neither a login nor stored consent.
 * The login test goes through StandInBackend.shared before the launch, not through the UI.
 */
package com.brinobex.elderly.general

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.backend.StandInBackend
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity from the launcher intent opens on `login` (consent first) or on `home`. */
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
        // Consent and login are completed through the backend before launching, so the launch
        // finds them already stored.
        loginThroughBackend(app, StandInBackend.shared, "13900000010")
        launchFromLauncher(app).use {
            compose.waitForText("扫一扫")
            // Checked only after 扫一扫 has appeared, so a consent dialog drawn over home would still
            // fail the test.
            compose.onNodeWithText("协议与隐私保护").assertDoesNotExist()
        }
    }
}
