/*
 * Holds two composable lambdas, each built once on this object, that render AiFamilyCreationScreen
 * with fixed input and no-op callbacks.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiFamilyCreationScreenKt {

    /**
     * Uses a null existingCount, an empty caregiver name and no validation error.
     */
    val noExistingCountPreview: @Composable () -> Unit = {
        AiFamilyCreationScreen(
            existingCount = null,
            caregiverName = "",
            hasOwnProvider = false,
            showCaregiverNameValidationError = false,
            onExistingCountChange = {},
            onCaregiverNameChange = {},
            onBack = {},
            onSaveSuccess = {},
            onOpenApiSettings = {},
            onSaveRootGuardian = { _, _ -> },
        )
    }

    /**
     * Matches the lambda above except that existingCount is 1, so the two differ only in that
     * value.
     */
    val oneExistingMemberPreview: @Composable () -> Unit = {
        AiFamilyCreationScreen(
            existingCount = 1,
            caregiverName = "",
            hasOwnProvider = false,
            showCaregiverNameValidationError = false,
            onExistingCountChange = {},
            onCaregiverNameChange = {},
            onBack = {},
            onSaveSuccess = {},
            onOpenApiSettings = {},
            onSaveRootGuardian = { _, _ -> },
        )
    }
}
