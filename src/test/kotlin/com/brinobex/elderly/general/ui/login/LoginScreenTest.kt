package com.brinobex.elderly.general.ui.login

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The privacy-consent dialog on a fresh install: agree accepts consent, cancel exits. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private var accepted = 0
    private var exited = 0

    private fun show(state: LoginUiState) = compose.setContent {
        LoginScreenContent(
            state = state,
            onMobileChange = {},
            onCodeChange = {},
            onMobileFocusLost = {},
            onSendSms = {},
            onLogin = {},
            onValidateForm = { true },
            onAgreement = { _, _, _ -> },
            onExit = { exited++ },
            onAcceptPrivacy = { accepted++; true },
        )
    }

    @Test
    fun consentDialogAgreeAcceptsPrivacy() {
        show(LoginUiState(privacyConsentGranted = false))
        compose.onNodeWithText("协议与隐私保护").assertExists()
        compose.onNodeWithText("同意").performClick()
        assertEquals(1, accepted)
        assertEquals(0, exited)
    }

    @Test
    fun consentDialogCancelExits() {
        show(LoginUiState(privacyConsentGranted = false))
        compose.onNodeWithText("取消").performClick()
        assertEquals(1, exited)
        assertEquals(0, accepted)
    }

    @Test
    fun noDialogOnceConsentGranted() {
        show(LoginUiState(privacyConsentGranted = true))
        compose.onNodeWithText("登录/注册").assertExists()
        compose.onNodeWithText("协议与隐私保护").assertDoesNotExist()
    }
}
