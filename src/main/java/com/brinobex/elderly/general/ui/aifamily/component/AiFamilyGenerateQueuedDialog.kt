/*
 * Shows a one-button dialog telling the user their generation request has been queued, using the
 * shared AI family dialog.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

@Composable
fun AiFamilyGenerateQueuedDialog(onConfirm: () -> Unit) {
    // Confirming and dismissing both call onConfirm, so closing the dialog either way counts as
    // acknowledging it.
    AiFamilyDialog(
        title = stringResource(R.string.afb_generate_queued_title),
        primaryAction = ElderBottomDialogAction(
            text = stringResource(R.string.afb_generate_queued_confirm),
            onClick = onConfirm,
        ),
        onDismissRequest = onConfirm,
    ) {
        AiFamilyDialogBodyText(text = stringResource(R.string.afb_generate_queued_message))
    }
}
