/*
 * Supplies fixed composable lambdas that draw AiFamilyNameScreen with isEditable false and every
 * callback doing nothing. The two lambdas differ only in the name they pass.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

object ComposableSingletonsAiFamilyNameScreenKt {

    internal val emptyNamePreview: @Composable () -> Unit =
        @Composable {
            // Passes an empty name, the case where no text has been entered.
            AiFamilyNameScreen(
                name = "",
                isEditable = false,
                onNameChange = { /* no-op */ },
                onCreate = { /* no-op */ },
                onBack = { /* no-op */ },
                onSaveVoice = { /* no-op */ },
                onResetVoice = { /* no-op */ }
            )
        }

    internal val filledNamePreview: @Composable () -> Unit =
        @Composable {
            // Matches the lambda above except for the non-empty name, so the empty and filled
            // cases can be compared side by side.
            AiFamilyNameScreen(
                name = "老伴",
                isEditable = false,
                onNameChange = { /* no-op */ },
                onCreate = { /* no-op */ },
                onBack = { /* no-op */ },
                onSaveVoice = { /* no-op */ },
                onResetVoice = { /* no-op */ }
            )
        }
}
