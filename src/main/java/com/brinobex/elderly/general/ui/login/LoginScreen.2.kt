/*
 * Wires the login view model to the login screen: UI state is collected from the view model, and
 * keyed effects react to privacy consent, login success and errors. User actions are forwarded as
 * view model method references, and agreement taps resolve to either a URL or inline text before
 * opening the agreement page.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.push.JPushInitializer

@Composable
fun LoginRoute(
    onLoginSuccess: (Boolean) -> Unit,
    onOpenAgreementPage: (title: String, url: String, defaultContent: String) -> Unit = { _, _, _ -> },
    loginViewModel: LoginViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so each new uiState value recomposes this route and
    // re-checks the effect keys below.
    val state by loginViewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // 同意隐私政策后加载协议
    LaunchedEffect(state.privacyConsentGranted) {
        if (state.privacyConsentGranted) {
            loginViewModel.loadAgreements()
        }
    }

    // The push service is initialized before navigation, and the callback receives whether the
    // guide should open after login.
    LaunchedEffect(state.loginSuccess) {
        if (state.loginSuccess) {
            JPushInitializer.initialize(context)
            onLoginSuccess(state.openGuideAfterLogin)
        }
    }
    // Blank errors are neither shown nor cleared; clearing a shown error changes the key, so a
    // later identical message still shows.
    LaunchedEffect(state.error) {
        state.error?.takeIf { it.isNotBlank() }?.let {
            ToastUtils.showShort(it)
            loginViewModel.clearError()
        }
    }

    // Keying remember on the view model keeps the same function references across recompositions.
    LoginScreenContent(
        state = state,
        onMobileChange = remember(loginViewModel) { loginViewModel::setMobile },
        onCodeChange = remember(loginViewModel) { loginViewModel::setCode },
        onMobileFocusLost = remember(loginViewModel) { loginViewModel::onMobileFocusLost },
        onValidateForm = remember(loginViewModel) { loginViewModel::validateFormForLogin },
        onSendSms = remember(loginViewModel) { loginViewModel::sendSms },
        onLogin = remember(loginViewModel) { loginViewModel::login },
        onAcceptPrivacy = remember(loginViewModel) { loginViewModel::acceptPrivacyConsent },
        onExit = { AppUtils.exitApp() },
        onAgreement = { id, title, content ->
            val agreement = state.agreements.firstOrNull { it.id == id }
            val url = agreement?.url.orEmpty()
            val name = agreement?.name ?: title
            if (url.isNotBlank()) {
                // An agreement with a URL is opened by link, and the caller's content is passed
                // along unchanged.
                onOpenAgreementPage(name, url, content)
            } else {
                // With no URL, for example an id missing from the loaded agreements, the tapped
                // title is used as the name and the body is read synchronously.
                val body = loginViewModel.getAgreementContentSync(id, content)
                onOpenAgreementPage(name, "", body)
            }
        },
    )
}
