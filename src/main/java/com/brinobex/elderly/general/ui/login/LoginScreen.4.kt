/*
 * Renders the login screen: a full-screen background, then a scrolling column holding a banner
 * (logo, brand title, slogan) and the login form, with an agreement dialog layered on top. Sizes
 * come from a 375×812 design frame scaled to the current constraints. Two local states sit between
 * the form and the caller: a privacy checkbox that gates login and submit, and a flag that opens
 * the dialog when a valid form is submitted with the box unticked. Agreeing in the dialog ticks
 * the box and, if submit opened the dialog, resumes the submission through onSubmit(true).
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.rememberDesignScreenAdaptation

// Lays out the background, brand images, login form and agreement dialog inside a BoxWithConstraints.
@Composable
fun LoginScreenContent(
    state: LoginUiState,
    onAccountChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onForgotPassword: () -> Unit,
    onLoginClick: () -> Unit,
    onSubmit: (Boolean) -> Unit,
    isFormValid: () -> Boolean,
    onFormAction: (String, String, Boolean) -> Unit,
    onAgreementDismiss: () -> Unit,
    isAgreementChecked: () -> Boolean,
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
            // Two entry points are guarded differently: a plain login click with the box unticked
            // shows a toast, while a guarded submit first requires isFormValid() and, if the box
            // is unticked, opens the agreement dialog instead of submitting.
            LoginForm(
                uiState = state,
                privacyChecked = privacyChecked,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(formWidth),
                onPrivacyCheckedChange = { privacyAccepted = !privacyAccepted },
                onAccountChange = onAccountChange,
                onPasswordChange = onPasswordChange,
                onForgotPassword = onForgotPassword,
                onLoginClick = {
                    if (privacyAccepted) {
                        // 已勾选隐私协议 → 直接执行登录
                        onLoginClick()
                    } else {
                        // 未勾选 → Toast 提示用户先阅读并同意协议
                        @Suppress("DEPRECATION")
                        ToastUtils.showShort("请先阅读并同意隐私政策、用户协议和儿童隐私保护声明")
                    }
                },
                onGuardedSubmit = {
                    if (!isFormValid()) return@LoginForm
                    if (privacyAccepted) onSubmit(true) else showAgreementDialog = true
                },
                onFormAction = onFormAction,
            )

            // Bottom room so the last form row is not flush with the navigation bar when scrolled
            // to the end.
            Spacer(modifier = Modifier.height(24.dp))
        }

        // 协议弹窗仅在「尚未授予隐私同意」或「弹窗已主动显示」时渲染。
        if (!state.privacyConsentGranted || showAgreementDialog) {
            // Until consent is granted the dialog shows no matter what the local flag says.
            LoginAgreementDialog(
                uiState = state,
                onDismiss = onAgreementDismiss,
                onAgree = agree@{
                    // Captured before the checked test: it is true only when consent was already
                    // granted and a guarded submit opened the dialog, which is the only case that
                    // continues to submit.
                    val shouldAutoSwitch = state.privacyConsentGranted && showAgreementDialog
                    // Agreeing without the dialog's own box ticked does nothing, leaving both
                    // local states unchanged.
                    if (!isAgreementChecked()) return@agree

                    // Ticks the form's checkbox so later login clicks pass the privacy check.
                    privacyAccepted = true
                    showAgreementDialog = false
                    if (shouldAutoSwitch) {
                        onSubmit(true)
                    }
                },
            )
        }
    }
}

/**
 * Design reference frame passed to the screen adaptation; the hard-coded sizes above are in this
 * frame's units.
 */
private val LoginDesignWidth = 375.dp
private val LoginDesignHeight = 812.dp
