/*
 * Holds the editable profile form fields. sex and institutionId are nullable, and the two sets
 * hold the selected interest and medical-history ids.
 */
package com.brinobex.elderly.general.ui.profile

data class ProfileInfoDraft(
    val name: String,
    val birthday: String,
    val sex: Int?,
    val community: String,
    val institutionId: Long?,
    val selectedInterestIds: Set<Int>,
    val selectedMedicalHistoryIds: Set<String>,
    val otherMedicalHistory: String
) {
    companion object {
        /**
         * Builds a draft with every text field empty, both nullable ids null and no selections, as
         * the starting form state.
         */
        fun empty(): ProfileInfoDraft {
            return ProfileInfoDraft(
                name = "",
                birthday = "",
                sex = null,
                community = "",
                institutionId = null,
                selectedInterestIds = emptySet(),
                selectedMedicalHistoryIds = emptySet(),
                otherMedicalHistory = ""
            )
        }
    }
}
