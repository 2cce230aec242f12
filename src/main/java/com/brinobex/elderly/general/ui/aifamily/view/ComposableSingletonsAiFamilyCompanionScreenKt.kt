/*
 * Holds two composable lambdas that render AiFamilyCompanionScreen with fixed state and callbacks
 * that do nothing, so the screen can be drawn without live data. As vals on an object, each lambda
 * is built once and the same instance is returned on every access.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiFamilyCompanionScreenKt {

    /**
     * Renders the case with two roles to choose from, Father selected, no own provider and an
     * empty caregiver name.
     */
    val fatherSelectedPreview: @Composable () -> Unit = {
        AiFamilyCompanionScreen(
            availableRoles = listOf(
                AiFamilyCallRoleOption.Father,
                AiFamilyCallRoleOption.Mother,
            ),
            hasOwnProvider = false,
            selectedRole = AiFamilyCallRoleOption.Father,
            caregiverName = "",
            showCaregiverNameValidationError = false,
            onSelectRole = {},
            onCaregiverNameChange = {},
            onBack = {},
            onSaveSuccess = {},
            onOpenApiSettings = {},
            onSaveRootGuardian = { _, _ -> },
        )
    }

    /**
     * Renders the opposite case: an empty role list, an own provider, the Other role and a
     * non-empty caregiver name.
     */
    val otherRoleWithOwnProviderPreview: @Composable () -> Unit = {
        AiFamilyCompanionScreen(
            availableRoles = emptyList(),
            hasOwnProvider = true,
            selectedRole = AiFamilyCallRoleOption.Other,
            caregiverName = "大伯",
            showCaregiverNameValidationError = false,
            onSelectRole = {},
            onCaregiverNameChange = {},
            onBack = {},
            onSaveSuccess = {},
            onOpenApiSettings = {},
            onSaveRootGuardian = { _, _ -> },
        )
    }
}
