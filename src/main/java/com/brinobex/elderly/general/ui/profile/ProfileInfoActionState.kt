/*
 * Holds whether profile info can be edited and the save button's label.
 */
package com.brinobex.elderly.general.ui.profile

internal data class ProfileInfoActionState(
    val canEdit: Boolean,
    val saveButtonText: String
)
