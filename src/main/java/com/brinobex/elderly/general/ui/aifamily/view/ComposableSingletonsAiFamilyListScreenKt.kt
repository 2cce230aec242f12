/*
 * Holds fixed composable lambdas that draw AiFamilyListScreen from the sample state returned by
 * previewAiFamilyData. Every callback is an empty lambda, so the screen can be drawn without any
 * real handlers.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

object ComposableSingletonsAiFamilyListScreenKt {
    internal val familyListPreview: @Composable () -> Unit =
        @Composable {
            // Sound is off, and every handler ignores its input, including onSaveClick, which
            // takes one argument. Because of this, no click can change the state that is shown.
            AiFamilyListScreen(
                state = previewAiFamilyData(),
                SoundOn = false,
                onVoiceClick = {},
                onAddClick = {},
                onSoundClick = {},
                onRoleClick = {},
                onCreateAiFamilyClick = {},
                onSaveClick = { struct -> }
            )
        }

    // Preview with an empty role list
    internal val emptyRoleListPreview: @Composable () -> Unit =
        @Composable {
            // The first positional copy argument is set to true, and every field not named here
            // keeps its value from previewAiFamilyData.
            AiFamilyListScreen(
                state = previewAiFamilyData().copy(
                    true,
                    roles = emptyList()
                ),
                SoundOn = false,
                onVoiceClick = {},
                onAddClick = {},
                onSoundClick = {},
                onRoleClick = {},
                onCreateAiFamilyClick = {},
                onSaveClick = { struct -> }
            )
        }
}
