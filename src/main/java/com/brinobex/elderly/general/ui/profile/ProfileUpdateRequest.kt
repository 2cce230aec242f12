/*
 * Carries the profile fields sent when updating a profile; the medical history is optional and
 * defaults to null.
 */
package com.brinobex.elderly.general.ui.profile

import com.brinobex.elderly.general.api.MedicalHistoryData

internal data class ProfileUpdateRequest(
    val name: String,
    val sex: Int,
    val birthday: String,
    val institutionId: Long,
    val medicalHistory: MedicalHistoryData? = null,
)
