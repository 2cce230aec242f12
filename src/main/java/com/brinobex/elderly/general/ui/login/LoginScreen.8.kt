/*
 * Renders the login consent row: a 20 dp tappable check icon beside a sentence with three gold
 * clickable links for the privacy policy, user agreement and child privacy statement.
 * LoginAgreementText draws the sentence and, when given a callback, reports the pixel center of
 * its first line on each draw. LoginAgreementRow stores that value in state and uses it to offset
 * the icon so the two line up. Taps are only forwarded to the caller's lambdas, and no agreement
 * state is kept here.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LoginWhite = Color.White
private val LoginGold = Color(0xFFFFD77C)
/**
 * Shared by the icon's fallback offset and the text style, so both use the same line height.
 */
private val LoginAgreementLineHeight = 22.sp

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
