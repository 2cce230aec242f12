/*
 * Tells the user the uploaded photo failed the audit: one button to upload another photo and a
 * link to contact the butler, in the shared AI family dialog.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

@Composable
fun AiFamilyPhotoAuditFailedDialog(onConfirm: () -> Unit, onContactClick: () -> Unit) {
    AiFamilyDialog(
        title = stringResource(R.string.afb_photo_audit_failed_title),
        primaryAction = ElderBottomDialogAction(
            text = stringResource(R.string.afb_photo_audit_failed_confirm),
            onClick = onConfirm,
        ),
        onDismissRequest = onConfirm,
    ) {
        AiFamilyDialogBodyText(text = stringResource(R.string.afb_upload_photo_hint))
        AiFamilyContactLink(onClick = onContactClick)
    }
}
