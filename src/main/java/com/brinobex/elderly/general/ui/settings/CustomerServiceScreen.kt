/*
 * Shows a customer service page with two tappable cards, one for a phone number and one for an
 * email address. CustomerServiceRoute reads the strings, tints the system bars and builds the
 * click actions. The phone action opens the dialer with the number filled in, and the email action
 * copies the address to the clipboard and shows a toast. CustomerServiceContent only lays out the
 * cards and gets every action as a callback, so it can be drawn with no-op handlers.
 */
package com.brinobex.elderly.general.ui.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars

/**
 * Shared by the page background and the system bar settings, so the bars and the page use one
 * color.
 */
private val CustomerServiceBackground = Color(0xFFF6F7FB)
private val CustomerServicePrimary = Color(0xFF1E1E1E)

/**
 * Strings are read here because stringResource is composable and can't be called inside the click
 * lambdas.
 */
@Composable
fun CustomerServiceRoute(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val phone = stringResource(R.string.customer_service_phone)
    val email = stringResource(R.string.customer_service_email)
    val emailLabel = stringResource(R.string.customer_service_email_label)
    val emailCopied = stringResource(R.string.customer_service_email_copied)
    val dialFailed = stringResource(R.string.customer_service_dial_failed)

    ApplyPageSystemBars(lightBottomPageSystemBars(CustomerServiceBackground.toArgb()))

    // Keyed on the context and the strings, so the lambda keeps its identity across recompositions
    // and is rebuilt only when one of these changes, such as after a locale change.
    val onPhoneClick = remember(context, phone, dialFailed) {
        {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in and never places the
                // call. Uri.fromParts escapes the number as the scheme-specific part of a tel URI.
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
                )
            } catch (_: ActivityNotFoundException) {
                ToastUtils.showShort(dialFailed)
            } catch (_: SecurityException) {
                ToastUtils.showShort(dialFailed)
            }
        }
    }
    val onEmailClick = remember(context, email, emailLabel, emailCopied) {
        {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // The label becomes the clip's description, and the email string is the copied text.
            clipboard?.setPrimaryClip(ClipData.newPlainText(emailLabel, email))
            // Copying has no visible result on its own, so the toast confirms it.
            ToastUtils.showShort(emailCopied)
        }
    }

    CustomerServiceContent(
        onBackClick = onBackClick,
        onPhoneClick = onPhoneClick,
        onEmailClick = onEmailClick,
    )
}

@Composable
private fun CustomerServiceContent(
    onBackClick: () -> Unit,
    onPhoneClick: () -> Unit,
    onEmailClick: () -> Unit,
) {
    // The insets are applied after the background, so the color fills behind the bars while the
    // content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CustomerServiceBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        CenteredTitleTopBar(
            title = stringResource(R.string.contact_customer_service),
            onBackClick = onBackClick,
            titleColor = CustomerServicePrimary,
        )
        // weight(1f) gives this column the height left under the top bar, and verticalScroll keeps
        // the cards reachable on short screens or with large fonts.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fills the width up to 420dp. On wider screens the parent's CenterHorizontally
            // centers the narrower column.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The shown value comes from the same resource the route dials or copies, so the
                // text on the card matches the action.
                CustomerServiceCard(
                    label = stringResource(R.string.customer_service_phone_label),
                    value = stringResource(R.string.customer_service_phone),
                    hint = stringResource(R.string.customer_service_dial_hint),
                    onClick = onPhoneClick,
                )
                CustomerServiceCard(
                    label = stringResource(R.string.customer_service_email_label),
                    value = stringResource(R.string.customer_service_email),
                    hint = stringResource(R.string.customer_service_copy_hint),
                    onClick = onEmailClick,
                )
            }
        }
    }
}

/**
 * The whole card is one click target, and the hint text is also its accessibility action label.
 */
@Composable
private fun CustomerServiceCard(
    label: String,
    value: String,
    hint: String,
    onClick: () -> Unit,
) {
    // clip comes before background so the white fill and the ripple follow the rounded corners.
    // padding comes after clickable, so the padded area is still tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(
                onClickLabel = hint,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.settings_icon_customer_service),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
            )
            // weight(1f) makes the label take the rest of the row and wrap, rather than push past
            // the card edge.
            Text(
                text = label,
                color = CustomerServicePrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = value,
            color = CustomerServicePrimary,
            fontSize = 20.sp,
            lineHeight = 30.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = hint,
            color = Color(0xFFFFA81D),
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Draws the layout with no-op callbacks, which needs no context because the content holds no
 * actions of its own.
 */
@Composable
private fun CustomerServicePreview() {
    CustomerServiceContent(
        onBackClick = {},
        onPhoneClick = {},
        onEmailClick = {},
    )
}
