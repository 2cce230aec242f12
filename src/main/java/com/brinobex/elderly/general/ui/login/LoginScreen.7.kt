/*
 * Draws the pieces of the login form: an error line with a round badge, the action that requests
 * an SMS code, and the submit button. Each piece reads only the values it is given and reports
 * taps through callbacks, so LoginUiState and the handlers stay with the caller. The SMS action
 * and the button switch to a spinner and block taps while work is in progress.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

private val LoginWhite = Color.White
private val LoginGold = Color(0xFFFFD77C)
private val LoginErrorColor = Color(0xFFFF5448)

@Composable
private fun LoginErrorText(message: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clipping the 14dp box with a 7dp radius gives a circle. A 14sp line height with no font
        // padding keeps the mark vertically centred in it.
        Text(
            text = "!",
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(LoginErrorColor),
            color = LoginWhite,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
        Spacer(modifier = Modifier.width(3.dp))
        // The weight gives the message all the width left after the badge, so long messages wrap
        // under themselves rather than pushing the badge away.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = LoginErrorColor,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

@Composable
private fun LoginSmsAction(
    state: LoginUiState,
    onSendSms: () -> Unit
) {
    // Full colour only when a code can be requested right now (or the countdown is showing)
    val enabled = !state.isSending &&
        !state.isCodeSent &&
        isValidMainlandMobile(state.mobile) &&
        state.mobileError == null

    // Taps depend only on isSending and isCodeSent. A tap with an invalid or rejected number still
    // reaches onSendSms, and only the label's alpha shows the difference.
    Box(
        modifier = Modifier
            .width(116.dp)
            .height(62.dp)
            .clickable(
                enabled = !state.isSending && !state.isCodeSent,
                onClick = onSendSms
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The spinner takes precedence, so it shows even if isCodeSent is also true.
        if (state.isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = LoginGold,
                strokeWidth = 2.2.dp
            )
        } else {
            // For example, countdown 42 renders "42S后重试".
            val label = if (state.isCodeSent) "${state.countdown}S后重试" else "获取验证码"
            // isCodeSent forces enabled to false, so the extra check keeps the countdown at full
            // colour. With no code sent and an invalid number, the label drops to 0.55 alpha. No
            // wrapping and clipping keep the label on one line at the right edge of the fixed
            // 116dp box while its text changes.
            Text(
                text = label,
                color = if (enabled || state.isCodeSent) LoginGold else LoginGold.copy(alpha = 0.55f),
                fontSize = 16.sp,
                lineHeight = 24.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun LoginButton(
    isLoading: Boolean,
    onClick: () -> Unit
) {
    // Taps are disabled while isLoading, so repeated taps cannot call onClick again until loading
    // ends.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(
                enabled = !isLoading,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // FillBounds stretches the drawable to whatever width the Box gets. A null description
        // marks it as decoration, and the spinner or label drawn after it sits on top.
        Image(
            painter = painterResource(R.drawable.login_button_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LoginWhite,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "登录/注册",
                color = LoginWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp
            )
        }
    }
}
