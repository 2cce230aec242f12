/*
 * Builds the login screen: a black full-screen page with a hero header, a welcome row, the phone
 * and code form, and an agreement section, all scaled to the available width. LoginScreenContent
 * keeps the local agreement checkbox and swipe flags and passes them down with callbacks, so the
 * form and agreement sections read and change the same state. Every login path checks the local
 * agreement flag first; unchecking it, by the hint or by a dominant leftward drag, also calls
 * onRejectPrivacyConsent. Agreement pages are opened through onOpenAgreementPage;
 * openAgreementOrReload adds a reload fallback for when no agreement content has arrived yet.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.darkVisualPageSystemBars
import kotlin.math.abs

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

/**
 * Stateless about the view model: all data arrives in state, and every action goes out through the
 * callbacks. The only state held here is the agreement checkbox, the swipe flag and the hint
 * counter.
 */
@Composable
private fun LoginScreenContent(
    state: LoginUiState,
    onMobileChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onMobileFocusLost: () -> Unit,
    onValidateLogin: () -> Boolean,
    onSendSms: () -> Unit,
    onLogin: (Boolean) -> Unit,
    onAcceptPrivacyConsent: () -> Boolean,
    onRejectPrivacyConsent: () -> Unit,
    onOpenAgreementPage: (title: String, url: String, fallbackContent: String) -> Unit,
) {
    // Keyed on privacyConsentGranted, so the checkbox is reset to the stored consent whenever that
    // flag changes. Between changes the user can toggle it locally.
    var agreementChecked by remember(state.privacyConsentGranted) { mutableStateOf(state.privacyConsentGranted) }
    // True while a drag counts as a leftward swipe that withdraws consent; the overlay below and
    // LoginAgreementSection both read and set it.
    var swipeToReject by remember { mutableStateOf(false) }
    ApplyPageSystemBars(darkVisualPageSystemBars())

    fun openAgreementPage(title: String, url: String, fallbackContent: String) {
        onOpenAgreementPage(title, url, fallbackContent)
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
            // 屏幕适配：以 375 宽为基准计算统一缩放倍率
            val pxPerDp = maxWidth.value / 375f
            // Dividing by 360/375 cancels the 375 base, so cmnScale equals maxWidth/360. For
            // example, a 360dp-wide screen gives pxPerDp 0.96 and cmnScale 1.0, which makes s 0.73
            // and cur 0.65.
            val cmnScale = pxPerDp / (360f / 375f)
            val s = cmnScale * 0.73f
            val cur = cmnScale * 0.65f
        Box(Modifier.fillMaxSize()) {
            val contentMod = Modifier
            Column(contentMod) {
                val clouds = vectorLoginClouds()
                // A counter and not a flag, so every call produces a new value that
                // LoginAgreementSection can react to, even when the hint is requested twice in a
                // row.
                var agreeHintTrigger by remember { mutableStateOf(0) }
                // Plays the error haptic and bumps the hint counter. If the box happens to be
                // checked, it is first unchecked and the consent rejection is reported.
                val triggerAgreeHint = {
                    AppHaptics.formSubmitError()
                    if (agreementChecked) {
                        agreementChecked = false
                        onRejectPrivacyConsent()
                    }
                    agreeHintTrigger++
                }

                LoginHeroSection(maxWidth, clouds)

                // Bottom padding grows with screen height: an 800dp-tall screen gives 800*0.2+56 =
                // 216dp.
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 27.dp * cmnScale)
                        .padding(top = PageHorizontalPadding, bottom = (maxHeight * 0.2f + 56.dp).coerceAtLeast(28.dp)),
                ) {
                    // The row height is held between 88 and 176 times cur. With cur 0.65 that is
                    // 57.2dp to 114.4dp.
                    Row(Modifier.fillMaxWidth().heightIn(min = 88.dp * cur, max = 88.dp * 2f * cur), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text("欢迎登录", fontSize = 22.sp, fontWeight = FontWeight.Medium, color = Color(0xFFFF8C8C))
                            Spacer(Modifier.height(15.dp))
                            Text("使用老年人国家专项通行", fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Color.White)
                        }
                        // Tapping the emblem is only enabled once the agreement is checked. It
                        // then calls onLogin(false) directly, without going through
                        // onValidateLogin as the form's login button does.
                        Image(
                            painter = painterResource(R.drawable.login_com_elder_png),
                            contentDescription = "老年人国家专项标识",
                            modifier = Modifier
                                .size(160.dp * cur)
                                .let { modifier ->
                                    if (agreementChecked) modifier.clickable { onLogin(false) } else modifier
                                },
                            contentScale = ContentScale.Fit
                        )
                    }

                    Spacer(Modifier.height(32.dp))

                    // Both login callbacks require the checked agreement first and otherwise
                    // trigger the agreement hint in place of logging in.
                    LoginFormSection(
                        state = state,
                        s = s,
                        cur = cur,
                        agreementChecked = agreementChecked,
                        swipeToReject = swipeToReject,
                        onMobileChange = onMobileChange,
                        onCodeChange = onCodeChange,
                        onMobileFocusLost = onMobileFocusLost,
                        onSendSms = onSendSms,
                        onLoginClick = {
                            if (!agreementChecked) {
                                triggerAgreeHint()
                            } else if (onValidateLogin()) {
                                // onLogin runs only after onValidateLogin returns true. A false
                                // result just plays the error haptic, and any message is left to
                                // the state that validation updates.
                                onLogin(false)
                            } else {
                                AppHaptics.formSubmitError()
                            }
                        },
                        onDemoPasswordLoginClick = {
                            if (!agreementChecked) {
                                triggerAgreeHint()
                            } else {
                                // The demo path plays the formSubmitError haptic and then calls
                                // onLogin(true) without calling onValidateLogin.
                                AppHaptics.formSubmitError()
                                onLogin(true)
                            }
                        },
                    )

                    Spacer(Modifier.height(22.dp))

                    // Receives setters for both local flags, so checking the box or starting a
                    // swipe there changes the same state that the overlay below reads.
                    LoginAgreementSection(
                        state = state,
                        cur = cur,
                        s = s,
                        agreementChecked = agreementChecked,
                        onAgreementCheckedChange = { agreementChecked = it },
                        swipeToReject = swipeToReject,
                        onSwipeToRejectChange = { swipeToReject = it },
                        onAcceptPrivacyConsent = onAcceptPrivacyConsent,
                        onRejectPrivacyConsent = onRejectPrivacyConsent,
                        agreeHintTrigger = agreeHintTrigger,
                        onOpenAgreementPage = { title, url, fallbackContent ->
                            openAgreementPage(title, url, fallbackContent)
                        },
                    )

                }   // end Column
            }   // end contentMod Column

        }   // end Box

            // 向左滑动手势：撤回协议同意
            if (!agreementChecked || swipeToReject) {
                // Drawn after the content Box, so it lies on top of the whole page and consumes
                // drag events. It exists only while the agreement is unchecked or a swipe is
                // already under way.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(agreementChecked, swipeToReject) {
                            // The keys restart the detector whenever either flag changes. A drag
                            // counts as leftward only when its horizontal step leftward is over
                            // 1.15 times the vertical one; for example x -12 and y 10 gives 12 >
                            // 11.5. The flag is cleared at every drag start and on cancel.
                            detectDragGestures(
                                onDragStart = {
                                    swipeToReject = false
                                },
                                onDrag = { change, drag ->
                                    change.consume()
                                    val dominantLeft = -drag.x > abs(drag.y) * 1.15f
                                    if (dominantLeft) swipeToReject = true
                                },
                                onDragEnd = {
                                    if (swipeToReject) {
                                        // Consent is withdrawn only when the drag ends with the
                                        // swipe flag still set, and the flag is then cleared for
                                        // the next gesture.
                                        agreementChecked = false
                                        onRejectPrivacyConsent()
                                    }
                                    swipeToReject = false
                                },
                                onDragCancel = {
                                    swipeToReject = false
                                }
                            )
                        }
                )
            }
    }
}
