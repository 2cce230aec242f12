/*
 * Medical history choice pairing a string id with its label.
 */
package com.brinobex.elderly.general.ui.profile

data class ProfileMedicalHistoryOption(
    val id: String,
    val displayName: String
)
