/*
 * Shows a centred, full-width line of link-coloured text that runs a callback when tapped, sized
 * to sit at the bottom of a screen above the navigation bar.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R

private val AiFamilyContactLinkColor = Color(0xFF0073FF)

@Composable
fun AiFamilyContactLink(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clickable comes before the navigation bar and bottom padding, so the tap area also covers
    // that inset and the 16 dp below the text. Role.Button tells accessibility services it acts as
    // a button.
    Text(
        text = stringResource(R.string.afb_contact_butler),
        modifier = modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
        color = AiFamilyContactLinkColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.36.sp,
        textAlign = TextAlign.Center
    )
}
