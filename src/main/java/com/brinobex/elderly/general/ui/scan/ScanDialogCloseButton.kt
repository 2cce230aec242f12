/*
 * Draws a close icon that acts as an accessible button, labelled with the close string and calling
 * onClick when tapped and enabled.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.R

@Composable
fun ScanDialogCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Size precedes clickable and padding, so the whole 48 dp square takes taps while the icon is
    // drawn in the inner 24 dp.
    Image(
        painter = painterResource(R.drawable.settings_close),
        contentDescription = stringResource(R.string.settings_close),
        modifier = modifier
            .size(48.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(12.dp),
        contentScale = ContentScale.Fit
    )
}
