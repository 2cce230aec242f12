/*
 * Holds the immutable screen state for editing profile information: the edited draft beside the
 * originally loaded draft, the selectable option lists, and the loading, saving and result flags.
 */
package com.brinobex.elderly.general.ui.profile

/**
 * Every field has a default, so a no-argument instance starts empty and idle; medical history
 * options are still built from an empty list rather than left empty.
 */
data class ProfileInfoUiState(
    val draft: ProfileInfoDraft = ProfileInfoDraft.empty(),
    val originalDraft: ProfileInfoDraft = ProfileInfoDraft.empty(),
    val institutionOptions: List<ProfileInstitutionOption> = emptyList(),
    val interestCategories: List<ProfileInterestCategory> = emptyList(),
    val selectedInterestCategoryId: Int = 0,
    val medicalHistoryOptions: List<ProfileMedicalHistoryOption> = buildProfileMedicalHistoryOptions(emptyList()),
    val isMedicalHistoryLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val message: String? = null,
    val saveSuccess: Boolean = false
)
