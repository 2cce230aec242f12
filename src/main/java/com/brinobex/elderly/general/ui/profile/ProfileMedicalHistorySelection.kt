/*
 * Holds a set of selected medical-history ids plus a free-text "other" entry.
 */
package com.brinobex.elderly.general.ui.profile

internal data class ProfileMedicalHistorySelection(
    val selectedIds: Set<String>,
    val otherText: String,
)
