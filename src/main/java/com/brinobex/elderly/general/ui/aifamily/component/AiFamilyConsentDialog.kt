/*
 * Builds a consent dialog whose body is one sentence made of three string resources, with the
 * middle part a tappable agreement link, inside the shared AiFamilyDialog with agree and disagree
 * actions.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

private val AiFamilyConsentLinkColor = Color(0xFF426C85)

@Composable
fun AiFamilyConsentDialog(
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
    onAgreementClick: () -> Unit
) {
    val prefix = stringResource(R.string.afb_consent_prefix)
    val agreementName = stringResource(R.string.afb_consent_link)
    val suffix = stringResource(R.string.afb_consent_suffix)
    val linkStyles = TextLinkStyles(
        SpanStyle(
            color = AiFamilyConsentLinkColor,
            fontWeight = FontWeight.Bold
        )
    )
    // Keyed on the callback, so the listener inside the annotated string is rebuilt only when a
    // new onAgreementClick arrives.
    val linkListener = remember(onAgreementClick) {
        LinkInteractionListener { onAgreementClick() }
    }
    // Only the agreement name carries the link. For example, prefix "Read ", link "the terms" and
    // suffix " first" give one string where just "the terms" is bold, coloured and clickable.
    val consentText = buildAnnotatedString {
        append(prefix)
        withLink(
            LinkAnnotation.Clickable(
                tag = "ai_family_creation_agreement",
                styles = linkStyles,
                linkInteractionListener = linkListener
            )
        ) {
            append(agreementName)
        }
        append(suffix)
    }
    // Both the disagree button and dismissing the dialog call onDismiss, so closing the dialog
    // counts as declining.
    AiFamilyDialog(
        title = stringResource(R.string.afb_consent_title),
        primaryAction = ElderBottomDialogAction(stringResource(R.string.afb_consent_agree), onAgree),
        onDismissRequest = onDismiss,
        secondaryAction = ElderBottomDialogAction(stringResource(R.string.afb_consent_disagree), onDismiss)
    ) {
        AiFamilyDialogBodyText(text = consentText)
    }
}
