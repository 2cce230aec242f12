/*
 * Private constants for the login layout: a 375 by 812 dp design frame, its colours and the
 * agreement text line height.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Design size, colour and text-size constants used by the login layout.
private val LoginDesignWidth = 375.dp

private val LoginDesignHeight = 812.dp

private val LoginWhite = Color.White

private val LoginGold = Color(0xFFFFD77C)

/**
 * The field fill is LoginWhite at 40 percent opacity, so any change to that colour carries over.
 */
private val LoginFieldBackground = LoginWhite.copy(alpha = 0.4f)

private val LoginErrorColor = Color(0xFFFF5448)

private val LoginAgreementLineHeight = 22.sp
