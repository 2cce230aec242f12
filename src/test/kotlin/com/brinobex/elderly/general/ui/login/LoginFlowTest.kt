/*
 * Runs the login screen from launch against StandInBackend: the consent dialog, the agreement
 * link, sending the SMS code, phone validation, and logging in with a right and a wrong code.
 * Before every test a fake keystore is installed and app state is reset, so the consent dialog
 * appears again. launchAndAgree taps 同意 and then hands the scenario to the test body. sendCode
 * returns the code that the tests then type in.
 */
package com.brinobex.elderly.general.ui.login

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import java.io.File
import java.security.Permission
import java.time.Duration
import com.brinobex.elderly.general.testing.FakeAndroidKeyStore
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.sendCode
import com.brinobex.elderly.general.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Login from the app's start against the stand-in backend: agreement pages, SMS code, log in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() {
        FakeAndroidKeyStore.install()
        resetAppState(app)
    }

    /**
     * use closes the scenario once the block returns or throws.
     */
    private fun launchAndAgree(block: (ActivityScenario<MainActivity>) -> Unit) =
        launchFromLauncher(app).use {
            compose.onNodeWithText("同意").performClick()
            block(it)
        }


    @Test
    fun decliningConsentExitsTheApp() {
        val exits = mutableListOf<Int>()
        // Turns System.exit into a recorded status plus a SecurityException, so the exit on
        // declined consent is seen without ending the test JVM. checkPermission allows everything
        // else, including putting the old manager back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) = Unit
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            launchFromLauncher(app).use {
                // runCatching swallows the SecurityException thrown from inside the click.
                runCatching { compose.onNodeWithText("取消").performClick() }
            }
        } finally {
            // Restored in finally, so later tests run without the exit trap even when the click
            // fails.
            System.setSecurityManager(null)
        }
        // Exactly one exit, with status 0, and no consent stored.
        assertEquals(listOf(0), exits)
        assertFalse(PrivacyConsentManager.hasConsent(app))
    }

    @Test
    fun userAgreementLinkOpensItsPage() = launchAndAgree {
        // useUnmergedTree exposes the clickable link nodes under the agreement sentence. Of these,
        // index 1 is expected to open 用户协议.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("我已阅读并同意", substring = true)), useUnmergedTree = true)[1]
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("用户协议")
        // Breadth-first walk of the view tree: each step replaces the level with all children of
        // its ViewGroups and ends with null once a level is empty. single() requires exactly one
        // WebView.
        it.onActivity { activity ->
            val page = generateSequence(listOf(activity.window.decorView)) { views ->
                views.flatMap { view -> (view as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
            }.flatten().filterIsInstance<WebView>().single()
            // Robolectric's WebView shadow records the last URL loaded. It must equal
            // LoginUiState's default agreementUrl.
            assertEquals(LoginUiState().agreementUrl, shadowOf(page).lastLoadedUrl)
        }
    }

    @Test
    fun codeSentStartsTheCountdown() = launchAndAgree {
        compose.sendCode(backend, "13800000002")
        compose.waitForText("60S后重试")
    }

    @Test
    fun malformedPhoneShowsItsMessage() = launchAndAgree {
        // Eleven digits in a format the screen rejects.
        compose.onNodeWithText("请输入您的手机号").performTextInput("12345678901")
        compose.waitForText("请输入正确的手机号")
        compose.onNodeWithText("获取验证码").performClick()
        // The backend holds no code for the number, so the tap did not send one.
        assertNull(backend.lastCode("12345678901"))
    }

    @Test
    fun logInWithTheCodeTheBackendSentOpensHome() = launchAndAgree {
        val code = compose.sendCode(backend, "13800000001")
        compose.onNodeWithText("请输入验证码").performTextInput(code)
        compose.onNodeWithText("登录/注册").performClick()
        // 扫一扫 is waited for as the sign that login moved on to home.
        compose.waitForText("扫一扫")
        assertTrue(AppConfig.isLogin)
        assertTrue("POST /api/elder/v2/user/profile" in backend.calls)
        // Consent started the analytics SDKs: five seconds on home leave the process's file handles in the hundreds.
        repeat(10) {
            // Ten rounds of half a second move both the main looper and real time forward by five
            // seconds in all, so posted tasks and background threads both get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(500)
        }
        // /proc/self/fd lists this process's open file descriptors on Linux.
        val open = File("/proc/self/fd").list()!!.size
        assertTrue("$open file handles open", open < 1000)
    }

    @Test
    fun wrongCodeShowsItsMessageAndStaysOnLogin() = launchAndAgree {
        val code = compose.sendCode(backend, "13800000003")
        // Picks a code that always differs from the one sent.
        compose.onNodeWithText("请输入验证码").performTextInput(if (code == "1111") "2222" else "1111")
        compose.onNodeWithText("登录/注册").performClick()
        compose.waitForToast("验证码错误")
        // The login button is still there, so the screen did not move on.
        compose.onNodeWithText("登录/注册").assertExists()
        assertFalse(AppConfig.isLogin)
    }
}
