/*
 * Renders the login consent dialog from a caller-owned MutableState that holds the agreement
 * document currently open, if any. While that state is null, a dimmed overlay shows a white card
 * with a title, tappable agreement links, an agree button and a cancel link. Tapping a link writes
 * a LoginAgreementDocument into the state, and the next recomposition replaces the whole dialog
 * with a web view. The web view's back action clears the state, which brings the card back. Agree
 * and cancel are only forwarded to the caller's callbacks.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.common.WebViewScreen

// Shows the opened agreement document in a web view, otherwise the consent card.
@Composable
private fun LoginAgreementDialogContent(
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
            fallbackContent = openedDocument.content,
            onBack = { agreementDocumentState.value = null },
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
                text = "请先阅读并同意",
                textColor = Color(0xFF666666),
                onPrivacy = {
                    agreementDocumentState.value =
                        LoginAgreementDocument("隐私政策", loginUiState.privacyUrl, loginUiState.privacyContent)
                },
                onUser = {
                    agreementDocumentState.value =
                        LoginAgreementDocument("用户协议", loginUiState.agreementUrl, loginUiState.userAgreementContent)
                },
                onChild = {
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
