/*
 * A reminder asking the user to confirm one step: the message over a left (cancel) and a right
 * (confirm) button, shown as the app's bottom action dialog.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun ElderReminderDialog(
    message: String,
    leftText: String,
    rightText: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    ElderBottomActionDialog(
        title = message,
        primaryAction = ElderBottomDialogAction(text = rightText, onClick = onConfirm),
        onDismissRequest = onDismissRequest,
        secondaryAction = ElderBottomDialogAction(text = leftText, onClick = onCancel),
        panelHeight = 180.dp,
    ) {}
}
