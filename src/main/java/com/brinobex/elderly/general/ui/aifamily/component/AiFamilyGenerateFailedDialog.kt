/*
 * Shows a one-button dialog reporting that generation failed, using the shared AI family dialog
 * and body text styling.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

@Composable
fun AiFamilyGenerateFailedDialog(onDismiss: () -> Unit) {
    // Both the button and the dismiss request call onDismiss, so the caller needs only one handler
    // to hide it. secondaryAction is left at its null default.
    AiFamilyDialog(
        title = stringResource(R.string.afb_generate_failed_title),
        primaryAction = ElderBottomDialogAction(
            text = stringResource(R.string.afb_generate_failed_confirm),
            onClick = onDismiss,
        ),
        onDismissRequest = onDismiss,
    ) {
        AiFamilyDialogBodyText(text = stringResource(R.string.afb_generate_failed_body))
    }
}
