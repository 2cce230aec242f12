/*
 * Lays out the login form as a column of labelled mobile and verification-code inputs, a login
 * button and an agreement row, all read from a LoginUiState plus a separate agreed flag. It keeps
 * no state of its own: every edit, focus loss and tap is forwarded through callbacks, so the
 * caller owns the state and decides what happens.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LoginWhite = Color.White

/**
 * Accent passed as the color of both input fields.
 */
private val LoginGold = Color(0xFFFFD77C)

@Composable
private fun LoginForm(
    state: LoginUiState,
    agreed: Boolean,
    modifier: Modifier,
    onAgreementToggle: () -> Unit,
    onMobileChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onMobileFocusLost: () -> Unit,
    onSendSms: () -> Unit,
    onLogin: () -> Unit,
    onOpenAgreementPage: (String, String, String) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LoginFieldLabel("手机号码")
        Spacer(Modifier.height(8.dp))
        LoginInputField(
            value = state.mobile,
            hint = "请输入您的手机号",
            keyboardType = KeyboardType.Phone,
            onValueChange = onMobileChange,
            error = state.mobileError,
            onFocusLost = onMobileFocusLost,
            color = LoginGold,
        )
        // Vertical gaps depend on errors: the gap here is 20dp when mobileError is null and 16dp
        // when it is set.
        Spacer(Modifier.height(if (state.mobileError == null) 20.dp else 16.dp))
        LoginFieldLabel("验证码")
        Spacer(Modifier.height(8.dp))
        LoginInputField(
            value = state.code,
            hint = "请输入验证码",
            keyboardType = KeyboardType.Number,
            onValueChange = onCodeChange,
            error = state.codeError,
            color = LoginGold,
        ) {
            LoginSmsAction(state, onSendSms)
        }
        // The gap before the button drops from 32dp to 14dp once codeError is non-null.
        Spacer(Modifier.height(if (state.codeError == null) 32.dp else 14.dp))
        LoginButton(state.isLoggingIn, onLogin)
        Spacer(Modifier.height(19.dp))
        // Each link sends a title, a URL and content to onOpenAgreementPage; the child-privacy
        // link passes an empty content string, while the other two pass content from state.
        LoginAgreementRow(
            agreed = agreed,
            onAgreementToggle = onAgreementToggle,
            onPrivacy = { onOpenAgreementPage("隐私政策", state.privacyUrl, state.privacyContent) },
            onUserAgreement = { onOpenAgreementPage("用户协议", state.agreementUrl, state.userAgreementContent) },
            onChildPrivacy = { onOpenAgreementPage("儿童隐私保护声明", state.childPrivacyUrl, "") },
        )
    }
}

/**
 * Shared white 18sp label style used above both inputs.
 */
@Composable
private fun LoginFieldLabel(text: String) {
    Text(
        text = text,
        color = LoginWhite,
        fontSize = 18.sp,
        lineHeight = 26.sp,
    )
}
