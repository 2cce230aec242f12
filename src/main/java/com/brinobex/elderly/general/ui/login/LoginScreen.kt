/*
 * Private constants for the login layout: a 375 by 812 dp design frame, its colours and the
 * agreement text line height. The route, the screen content and the pieces it draws follow, each
 * under its own note.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.push.JPushInitializer
import com.brinobex.elderly.general.ui.common.WebViewScreen
import com.brinobex.elderly.general.ui.common.rememberDesignScreenAdaptation

// Design size, colour and text-size constants used by the login layout.
/**
 * Design reference frame passed to the screen adaptation; the hard-coded sizes in
 * LoginScreenContent are in this frame's units.
 */
private val LoginDesignWidth = 375.dp

private val LoginDesignHeight = 812.dp

private val LoginWhite = Color.White

/**
 * Accent passed as the color of both input fields.
 */
private val LoginGold = Color(0xFFFFD77C)

/**
 * The field fill is LoginWhite at 40 percent opacity, so any change to that colour carries over;
 * the field tints what lies behind it instead of hiding it.
 */
private val LoginFieldBackground = LoginWhite.copy(alpha = 0.4f)

private val LoginErrorColor = Color(0xFFFF5448)

/**
 * Shared by the agreement icon's fallback offset and the text style, so both use the same line
 * height.
 */
private val LoginAgreementLineHeight = 22.sp

/*
 * Wires the login view model to the login screen: UI state is collected from the view model, and
 * keyed effects react to privacy consent, login success and errors. User actions are forwarded as
 * view model method references, and agreement taps resolve to either a URL or inline text before
 * opening the agreement page.
 */
@Composable
fun LoginRoute(
    onLoginSuccess: (Boolean) -> Unit,
    onProtocolClick: (title: String, url: String, defaultContent: String) -> Unit = { _, _, _ -> },
    loginViewModel: LoginViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so each new uiState value recomposes this route and
    // re-checks the effect keys below.
    val uiState = loginViewModel.uiState.collectAsStateWithLifecycle()
    val state by uiState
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
        onAgreement = { title, url, content ->
            // A URL or inline content opens the page; with neither, the agreements are reloaded.
            openAgreementOrReload(loginViewModel, onProtocolClick, uiState, title, url, content)
        },
    )
}

/*
 * From the earlier login layout: openAgreementOrReload adds a reload fallback for when no
 * agreement content has arrived yet.
 */
// Opens an agreement page; while its content has not been loaded yet, shows a hint and reloads the agreements.
private fun openAgreementOrReload(
    viewModel: LoginViewModel,
    onOpenAgreementPage: (title: String, url: String, content: String) -> Unit,
    uiState: State<LoginUiState>,
    title: String,
    url: String,
    content: String,
) {
    // With both url and content blank, the page would have nothing to show, so this branch stops
    // the navigation and asks the view model to fetch the agreements again.
    if (url.isBlank() && content.isBlank()) {
        // Reads the state at call time, so a load error already recorded in agreementError is
        // shown in place of the default "still loading, try again later" message.
        ToastUtils.showShort(uiState.value.agreementError ?: "协议内容加载中，请稍后再试")
        viewModel.loadAgreements()
    } else {
        // Either a url or inline content is enough to open the page.
        onOpenAgreementPage(title, url, content)
    }
}

/*
 * Renders the login screen: a full-screen background, then a scrolling column holding a banner
 * (logo, brand title, slogan) and the login form, with an agreement dialog layered on top. Sizes
 * come from a 375×812 design frame scaled to the current constraints. Two local states sit between
 * the form and the caller: a privacy checkbox that gates login and submit, and a flag that opens
 * the dialog when a valid form is submitted with the box unticked. Agreeing in the dialog ticks
 * the box and, if submit opened the dialog, resumes the submission through onSubmit(true).
 */
// Lays out the background, brand images, login form and agreement dialog inside a BoxWithConstraints.
@Composable
fun LoginScreenContent(
    state: LoginUiState,
    onMobileChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onMobileFocusLost: () -> Unit,
    onSendSms: () -> Unit,
    onLogin: (Boolean) -> Unit,
    onValidateForm: () -> Boolean,
    onAgreement: (String, String, String) -> Unit,
    onExit: () -> Unit,
    onAcceptPrivacy: () -> Boolean,
) {
    // Checkbox state kept only in this composable, separate from state.privacyConsentGranted; both
    // login paths read it before calling out.
    var privacyAccepted by remember { mutableStateOf(false) }
    // Set only by a guarded submit with the box unticked. It matters for visibility only once
    // state.privacyConsentGranted is true.
    var showAgreementDialog by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val adaptation = rememberDesignScreenAdaptation(
            designWidth = LoginDesignWidth,
            designHeight = LoginDesignHeight,
        )
        val widthScale = adaptation.widthScale
        val heightScale = adaptation.heightScale
        // The floor keeps the logo and brand images from shrinking much on small screens; a
        // computed 0.85 becomes 0.92, so the logo is 80 × 0.92 = 73.6dp.
        val contentScale = adaptation.contentScale.coerceAtLeast(0.92f)
        // Vertical offsets and banner height follow heightScale alone; with heightScale 1.2 the
        // logo sits 98 × 1.2 = 117.6dp from the banner top.
        val logoTop = (98f * heightScale).dp
        val brandTop = (195f * heightScale).dp
        val sloganTop = (238f * heightScale).dp
        val bannerHeight = (290f * heightScale).dp
        // Capped so at least 24dp remain on each side: widthScale 1.5 gives 418.5dp, but a
        // 400dp-wide screen limits it to 352dp.
        val formWidth = (279f * widthScale).dp.coerceAtMost(maxWidth - 48.dp)

        // Drawn first and outside the scrolling column, so it stays fixed and fills the box while
        // the content scrolls and the IME padding shrinks the column.
        Image(
            painter = painterResource(id = R.drawable.login_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        // IME and navigation-bar padding come before verticalScroll, so the form stays reachable
        // above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bannerHeight)
            ) {
                // All three banner images are top-centred, and each offset is measured from the
                // banner top, not stacked, so their order here does not affect position.
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = logoTop)
                        .size((80f * contentScale).dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
                Image(
                    painter = painterResource(id = R.drawable.login_brand_title),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = brandTop)
                        .width((110f * contentScale).dp)
                        .height((23f * contentScale).dp),
                    contentScale = ContentScale.Fit,
                )
                Image(
                    painter = painterResource(id = R.drawable.login_brand_slogan),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = sloganTop)
                        .width((183f * contentScale).dp)
                        .height((18f * contentScale).dp),
                    contentScale = ContentScale.Fit,
                )
            }

            // Reading the state here ties recomposition of the form to checkbox changes.
            val privacyChecked = privacyAccepted
            // Two entry points are guarded differently: a code request with the box unticked
            // shows a toast, while the login button first requires onValidateForm() and, if the
            // box is unticked, opens the agreement dialog instead of submitting.
            LoginForm(
                state = state,
                agreed = privacyChecked,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(formWidth),
                onAgreementToggle = { privacyAccepted = !privacyAccepted },
                onMobileChange = onMobileChange,
                onCodeChange = onCodeChange,
                onMobileFocusLost = onMobileFocusLost,
                onSendSms = {
                    if (privacyAccepted) {
                        // 已勾选隐私协议 → 直接获取验证码
                        onSendSms()
                    } else {
                        // 未勾选 → Toast 提示用户先阅读并同意协议
                        @Suppress("DEPRECATION")
                        ToastUtils.showShort("请先阅读并同意隐私政策、用户协议和儿童隐私保护声明")
                    }
                },
                onLogin = {
                    if (!onValidateForm()) return@LoginForm
                    if (privacyAccepted) onLogin(true) else showAgreementDialog = true
                },
                onOpenAgreementPage = onAgreement,
            )

            // Bottom room so the last form row is not flush with the navigation bar when scrolled
            // to the end.
            Spacer(modifier = Modifier.height(24.dp))
        }

        // 协议弹窗仅在「尚未授予隐私同意」或「弹窗已主动显示」时渲染。
        if (!state.privacyConsentGranted || showAgreementDialog) {
            // Until consent is granted the dialog shows no matter what the local flag says.
            LoginAgreementDialog(
                state = state,
                onReject = onExit,
                onAgree = agree@{
                    // Captured before the checked test: it is true only when consent was already
                    // granted and a guarded submit opened the dialog, which is the only case that
                    // continues to submit.
                    val shouldAutoSwitch = state.privacyConsentGranted && showAgreementDialog
                    // Agreeing without the dialog's own box ticked does nothing, leaving both
                    // local states unchanged.
                    if (!onAcceptPrivacy()) return@agree

                    // Ticks the form's checkbox so later login clicks pass the privacy check.
                    privacyAccepted = true
                    showAgreementDialog = false
                    if (shouldAutoSwitch) {
                        onLogin(true)
                    }
                },
            )
        }
    }
}

/*
 * Lays out the login form as a column of labelled mobile and verification-code inputs, a login
 * button and an agreement row, all read from a LoginUiState plus a separate agreed flag. It keeps
 * no state of its own: every edit, focus loss and tap is forwarded through callbacks, so the
 * caller owns the state and decides what happens.
 */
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
            placeholder = "请输入您的手机号",
            keyboardType = KeyboardType.Phone,
            onValueChange = onMobileChange,
            error = state.mobileError,
            onFocusLost = onMobileFocusLost,
            focusedBorderColor = LoginGold,
        )
        // Vertical gaps depend on errors: the gap here is 20dp when mobileError is null and 16dp
        // when it is set.
        Spacer(Modifier.height(if (state.mobileError == null) 20.dp else 16.dp))
        LoginFieldLabel("验证码")
        Spacer(Modifier.height(8.dp))
        LoginInputField(
            value = state.code,
            placeholder = "请输入验证码",
            keyboardType = KeyboardType.Number,
            onValueChange = onCodeChange,
            error = state.codeError,
            focusedBorderColor = LoginGold,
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
            onPrivacyClick = { onOpenAgreementPage("隐私政策", state.privacyUrl, state.privacyContent) },
            onUserAgreementClick = { onOpenAgreementPage("用户协议", state.agreementUrl, state.userAgreementContent) },
            onChildPrivacyClick = { onOpenAgreementPage("儿童隐私保护声明", state.childPrivacyUrl, "") },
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

/*
 * Draws a rounded, single-line login text field on top of BasicTextField, with its look set in a
 * custom decorationBox. A remembered focus flag, updated only by the focus callback, drives both
 * the border colour and the focus-lost notification. The placeholder and the real text share one
 * Box, with an optional trailing slot to their right. A non-null error adds a short gap and a
 * message beneath the field.
 */
@Composable
private fun LoginInputField(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    error: String? = null,
    onFocusLost: (() -> Unit)? = null,
    focusedBorderColor: Color? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // Starts false, so an unfocused event that arrives before any focus gain does not trigger
    // onFocusLost.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The border uses focusedBorderColor only while focused and when that colour is given;
        // otherwise it stays a transparent 1dp border, so focus changes do not resize the field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .onFocusChanged { state ->
                    // Report focus loss only on a focused -> unfocused transition
                    val wasFocused = focused
                    // The old value must be read before this write; otherwise the check below
                    // would compare the new state with itself and never fire.
                    focused = state.isFocused
                    if (wasFocused && !state.isFocused) onFocusLost?.invoke()
                },
            textStyle = TextStyle(
                color = LoginWhite,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(LoginGold),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(29.dp))
                        .background(LoginFieldBackground)
                        .border(
                            width = 1.dp,
                            color = if (focused && focusedBorderColor != null) focusedBorderColor else Color.Transparent,
                            shape = RoundedCornerShape(29.dp),
                        )
                        .padding(start = 24.dp, end = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives this Box all the width the trailing content leaves, so long
                    // text stays inside the field and cannot push the trailing item aside.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder shows only while value is empty, so it disappears after
                        // one typed character; it is clipped to a single line instead of wrapping
                        // inside the 62dp height.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = LoginWhite.copy(alpha = .96f),
                                fontSize = 16.sp,
                                lineHeight = 24.sp,
                                overflow = TextOverflow.Clip,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        // Called after the placeholder in the same Box, so the cursor and text
                        // draw above it; decorationBox must call inner for the field to show text
                        // at all.
                        inner()
                    }
                    // Sits to the right of the weighted Box, inside the 18dp end padding.
                    trailingContent?.invoke()
                }
            },
        )
        // With a null error, the column is just the 62dp field; any non-null error adds 5dp plus
        // the message, which moves everything laid out below.
        if (error != null) {
            Spacer(Modifier.height(5.dp))
            LoginErrorText(error)
        }
    }
}

/*
 * Draws the pieces of the login form: an error line with a round badge, the action that requests
 * an SMS code, and the submit button. Each piece reads only the values it is given and reports
 * taps through callbacks, so LoginUiState and the handlers stay with the caller. The SMS action
 * and the button switch to a spinner and block taps while work is in progress.
 */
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

/*
 * Renders the login consent row: a 20 dp tappable check icon beside a sentence with three gold
 * clickable links for the privacy policy, user agreement and child privacy statement.
 * LoginAgreementText draws the sentence and, when given a callback, reports the pixel center of
 * its first line on each draw. LoginAgreementRow stores that value in state and uses it to offset
 * the icon so the two line up. Taps are only forwarded to the caller's lambdas, and no agreement
 * state is kept here.
 */
@Composable
private fun LoginAgreementRow(
    agreed: Boolean,
    onAgreementToggle: () -> Unit,
    onPrivacyClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onChildPrivacyClick: () -> Unit
) {
    val density = LocalDensity.current
    // NaN means "not measured yet". It is replaced by the first value the text reports from its
    // draw pass, which recomposes the row with the measured offset.
    val textCenterPx = remember { mutableFloatStateOf(Float.NaN) }
    // Align the check icon's center with the first text line's center; fall back to half the line height.
    val iconTop = if (textCenterPx.floatValue.isNaN()) {
        // Subtracting 10 dp, half the icon's 20 dp size, puts the icon's center on the line
        // center; at font scale 1, 22 sp / 2 = 11 dp, so the icon sits 1 dp below the row top.
        with(density) { LoginAgreementLineHeight.toDp() / 2 } - 10.dp
    } else {
        // For example, at density 2 a reported 26 px is 13 dp, which gives an offset of 3 dp.
        with(density) { textCenterPx.floatValue.toDp() } - 10.dp
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The icon only reflects agreed; a tap calls onAgreementToggle, and the mark changes only
        // when the caller passes the new value back.
        AgreementCheckIcon(
            agreed,
            Modifier
                .offset(y = iconTop)
                .size(20.dp)
                .clickable {
                    onAgreementToggle()
                }
        )
        Spacer(modifier = Modifier.width(8.dp))
        // With fill = false the text takes no more than its own width after the icon and spacer,
        // so Arrangement.Center can still center the pair when the text is short.
        LoginAgreementText(
            prefix = "我已阅读并同意",
            color = LoginWhite,
            onPrivacyClick = onPrivacyClick,
            onUserAgreementClick = onUserAgreementClick,
            onChildPrivacyClick = onChildPrivacyClick,
            modifier = Modifier.weight(1f, fill = false),
            textAlign = TextAlign.Start,
            onFirstLineCenterChanged = { centerPx ->
                textCenterPx.floatValue = centerPx
            }
        )
    }
}

@Composable
private fun LoginAgreementText(
    prefix: String,
    color: Color,
    onPrivacyClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onChildPrivacyClick: () -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Center,
    onFirstLineCenterChanged: ((Float) -> Unit)? = null,
    preferSingleLine: Boolean = false
) {
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = LoginGold)
    )
    val linkedText = buildAnnotatedString {
        append(prefix)
        // Keying remember on the callback keeps the same listener across recompositions and
        // replaces it only when the caller supplies a new lambda.
        withLink(LinkAnnotation.Clickable("privacy", linkStyles, remember(onPrivacyClick) {
            LinkInteractionListener { onPrivacyClick() }
        })) { append("《隐私政策》") }
        append("、")
        withLink(LinkAnnotation.Clickable("agreement", linkStyles, remember(onUserAgreementClick) {
            LinkInteractionListener { onUserAgreementClick() }
        })) { append("《用户协议》") }
        append("和")
        withLink(LinkAnnotation.Clickable("child_privacy", linkStyles, remember(onChildPrivacyClick) {
            LinkInteractionListener { onChildPrivacyClick() }
        })) { append("《儿童隐私保护声明》") }
    }
    val textStyle = TextStyle(
        fontSize = 14.sp,
        lineHeight = LoginAgreementLineHeight,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val textMeasurer = rememberTextMeasurer()
    val layoutDensity = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // One-line mode needs preferSingleLine, a width above zero, and an unwrapped width
        // (measured with no width limit) that fits the box. Otherwise the text wraps with no line
        // limit, which is always the case in the row, since the row never sets preferSingleLine.
        val singleLine = preferSingleLine && maxWidth > 0.dp && with(layoutDensity) {
            textMeasurer.measure(
                text = linkedText,
                style = textStyle,
                constraints = Constraints(maxWidth = Int.MAX_VALUE)
            ).size.width <= maxWidth.toPx()
        }
        Text(
            text = linkedText,
            style = textStyle,
            softWrap = !singleLine,
            overflow = if (singleLine) TextOverflow.Clip else TextOverflow.Visible,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
            color = color,
            textAlign = textAlign,
            modifier = if (onFirstLineCenterChanged == null) {
                Modifier.fillMaxWidth()
            } else {
                Modifier
                    .fillMaxWidth()
                    .drawWithContent {
                        // The report is a side effect of every draw pass, so it runs again each
                        // time the text redraws.
                        drawContent()
                        val measuredLineHeight = textStyle.lineHeight.toPx()
                        // The first line is taken as the line height plus 4 dp, capped at the
                        // text's full height, and its center is half of that; for example, at
                        // density 2 this is 44 + 8 = 52 px, giving a center of 26 px.
                        val firstBottom = (measuredLineHeight + 4.dp.toPx()).coerceAtMost(size.height)
                        val firstCenter = firstBottom / 2f
                        onFirstLineCenterChanged(firstCenter)
                    }
            }
        )
    }
}

/*
 * Renders the login consent dialog from a caller-owned MutableState that holds the agreement
 * document currently open, if any. While that state is null, a dimmed overlay shows a white card
 * with a title, tappable agreement links, an agree button and a cancel link. Tapping a link writes
 * a LoginAgreementDocument into the state, and the next recomposition replaces the whole dialog
 * with a web view. The web view's back action clears the state, which brings the card back. Agree
 * and cancel are only forwarded to the caller's callbacks.
 */
// Shows the opened agreement document in a web view, otherwise the consent card.
@Composable
internal fun LoginAgreementDialogContent(
    agreementDocumentState: MutableState<LoginAgreementDocument?>,
    loginUiState: LoginUiState,
    onAgree: () -> Unit,
    onCancel: () -> Unit,
) {
    // Reading the MutableState here means any write from the link or back handlers recomposes this
    // function and picks the branch again.
    val openedDocument = agreementDocumentState.value
    if (openedDocument != null) {
        // The document's content is passed as fallback beside its URL, but the children's privacy
        // document is built with no content argument.
        WebViewScreen(
            title = openedDocument.title,
            url = openedDocument.url,
            htmlContent = openedDocument.content,
            onNavigateBack = { agreementDocumentState.value = null },
        )
        // The early return keeps the scrim and card out of composition while a document is open,
        // so the web view is the only content drawn.
        return
    }

    // A full-size black scrim at 0x99 alpha dims whatever is behind the dialog, and the 36dp
    // horizontal padding sets the card's side margins because the card fills the remaining width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .padding(horizontal = 36.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background, so the white fill follows the 18dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "协议与隐私保护",
                color = Color(0xFF333333),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 30.sp,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Each link handler builds its document from loginUiState when the link is tapped, so
            // it uses the URLs and content of the state passed in on the latest recomposition.
            LoginAgreementText(
                prefix = "请先阅读并同意",
                color = Color(0xFF666666),
                onPrivacyClick = {
                    agreementDocumentState.value =
                        LoginAgreementDocument("隐私政策", loginUiState.privacyUrl, loginUiState.privacyContent)
                },
                onUserAgreementClick = {
                    agreementDocumentState.value =
                        LoginAgreementDocument("用户协议", loginUiState.agreementUrl, loginUiState.userAgreementContent)
                },
                onChildPrivacyClick = {
                    agreementDocumentState.value =
                        LoginAgreementDocument("儿童隐私保护声明", loginUiState.childPrivacyUrl)
                },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Clip comes before background and clickable, so both the gradient and the touch
            // ripple stay inside the 24dp rounding, which makes a 52dp-high button almost
            // pill-shaped.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFFFFB13B),
                                Color(0xFFFFE27A),
                            ),
                        ),
                    )
                    .clickable(onClick = onAgree),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "同意",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 28.sp,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Cancel is a plain text link, so its touch area covers only the text bounds and not
            // the card's width.
            Text(
                text = "取消",
                color = Color(0xFF777777),
                fontSize = 18.sp,
                lineHeight = 26.sp,
                modifier = Modifier.clickable(onClick = onCancel),
            )
        }
    }
}

/*
 * Draws small decorative pieces for a login screen: a checkbox-style icon for the agreement and
 * gold plus-shaped sparkles. AgreementCheckIcon switches between a drawable image and an empty
 * rounded outline based on checked. BrandSparkles paints two sparkles on a Canvas through
 * drawSparkle, and every stroke uses the shared LoginGold color.
 */
/**
 * The caller's modifier sets the outer size. The checked image fills that whole box, while the
 * unchecked outline stays a fixed 17dp and is explicitly centered, overriding the box's TopStart
 * alignment.
 */
@Composable
private fun AgreementCheckIcon(
    checked: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same shape is passed to both clip and border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (checked) {
            Image(
                painter = painterResource(R.drawable.login_agreement_checked),
                contentDescription = "已同意",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Empty rounded outline shown while the agreement is unchecked.
            Box(
                modifier = Modifier
                    .size(17.dp)
                    .align(Alignment.Center)
                    .clip(shape)
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.72f),
                        shape = shape,
                    ),
            )
        }
    }
}

@Composable
private fun BrandSparkles(
    modifier: Modifier,
) {
    // The second sparkle is placed relative to the canvas size so it stays in the bottom-right
    // corner. For example, on a 40dp-wide canvas its center sits at x = 35dp.
    Canvas(modifier = modifier) {
        // One sparkle near the top-left corner, one near the bottom-right corner.
        drawSparkle(
            center = Offset(x = 4.dp.toPx(), y = 4.dp.toPx()),
            radius = 3.dp.toPx(),
        )
        drawSparkle(
            center = Offset(x = size.width - 5.dp.toPx(), y = size.height - 4.dp.toPx()),
            radius = 3.5.dp.toPx(),
        )
    }
}

// Draws a small plus-shaped sparkle made of a horizontal and a vertical line.
private fun DrawScope.drawSparkle(center: Offset, radius: Float) {
    // Round caps extend each arm by half the stroke width, so a 3dp-radius sparkle spans 6 + 1.4 =
    // 7.4dp.
    val strokeWidth = 1.4.dp.toPx()
    drawLine(
        color = LoginGold,
        start = Offset(center.x - radius, center.y),
        end = Offset(center.x + radius, center.y),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = LoginGold,
        start = Offset(center.x, center.y - radius),
        end = Offset(center.x, center.y + radius),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
}
