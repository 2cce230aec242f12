/*
 * Supplies the text content for the reminder alert's confirm button, built as a RowScope lambda so
 * it fits inside a button's row. The text is the localized confirm string in white, semi-bold,
 * 28sp on a 36sp line height.
 */
package com.brinobex.elderly.general.reminder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R

object ComposableSingletons_ReminderPageKt {
    // Label of the alert's confirm button
    internal val alertConfirmButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.reminder_alert_confirm),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp,
        )
    }
}
