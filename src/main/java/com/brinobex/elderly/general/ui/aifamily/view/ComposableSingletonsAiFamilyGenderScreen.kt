/*
 * Holds two composable lambdas as object properties, each created once and then reused. They pass
 * identical arguments except for the starting gender selection, and both keep the next button
 * hidden.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas that show the gender screen with no-op callbacks,
 * once without a selection and once with [AiFamilyGenderOption.Girl] selected.
 */
object ComposableSingletonsAiFamilyGenderScreen {
    /**
     * Passes null for selectedOption, the case where no gender option is chosen yet.
     */
    internal val noGenderSelectedPreview: @Composable () -> Unit = @Composable {
        AiFamilyGenderScreen(
            selectedOption = null,
            showNextButton = false,
            onOptionSelected = {},
            onBackClick = {},
            onNumberClick = {},
            onLetterClick = {},
            onNextClick = {}
        )
    }
    /**
     * Matches the lambda above in every argument except selectedOption, so comparing the two
     * isolates the effect of Girl being selected.
     */
    internal val girlSelectedPreview: @Composable () -> Unit = @Composable {
        AiFamilyGenderScreen(
            selectedOption = AiFamilyGenderOption.Girl,
            showNextButton = false,
            onOptionSelected = {},
            onBackClick = {},
            onNumberClick = {},
            onLetterClick = {},
            onNextClick = {}
        )
    }
}
