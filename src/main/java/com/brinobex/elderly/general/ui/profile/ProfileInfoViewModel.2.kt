/*
 * Converts profile data between cached user info, server elder-profile data, edit drafts and
 * update payloads, and turns interest responses into selectable categories. Both draft builders
 * normalize the fields the same way. They then call withResolvedInstitution, which replaces the
 * free-text community with a known institution option whenever one matches. The interest helpers
 * pick the preselected IDs from a V2InterestResponse, and toggling changes the draft only once
 * categories are loaded and contain the option.
 */
package com.brinobex.elderly.general.ui.profile

import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.UserInfo
import com.brinobex.elderly.general.api.V2InterestResponse

internal fun UserInfo?.toProfileInfoDraftFromCache(
    institutionOptions: List<ProfileInstitutionOption> = emptyList()
): ProfileInfoDraft {
    // A null cache gives a blank draft and skips institution resolution.
    if (this == null) return ProfileInfoDraft.empty()
    return ProfileInfoDraft.empty().copy(
        name = name?.trim()?.takeIf { it.isNotBlank() }
            ?: userName?.trim().orEmpty(),
        birthday = birthday?.trim().orEmpty(),
        sex = resolveProfileSex(sex, gender),
        community = institution?.trim().orEmpty(),
        institutionId = agencyId?.takeIf { it > 0L },
        selectedInterestIds = interestIds.orEmpty().toSet()
    ).withResolvedInstitution(institutionOptions)
}

internal fun ElderProfileData.toProfileInfoDraft(
    institutionOptions: List<ProfileInstitutionOption>,
    medicalHistoryOptions: List<ProfileMedicalHistoryOption>
): ProfileInfoDraft {
    // Splits the stored medical history into known option IDs and leftover "other" text against
    // the given options.
    val medicalHistorySelection = buildProfileMedicalHistorySelection(
        medicalHistory = medicalHistory,
        options = medicalHistoryOptions
    )
    return ProfileInfoDraft.empty().copy(
        name = name?.trim()?.takeIf { it.isNotBlank() }
            ?: userName?.trim().orEmpty(),
        birthday = birthday?.trim().orEmpty(),
        sex = resolveProfileSex(sex, gender),
        community = institution?.trim().orEmpty(),
        institutionId = agencyId?.takeIf { it > 0L },
        selectedInterestIds = interestIds.orEmpty().toSet(),
        selectedMedicalHistoryIds = medicalHistorySelection.selectedIds,
        medicalHistoryOtherText = medicalHistorySelection.otherText
    ).withResolvedInstitution(institutionOptions)
}

internal fun ProfileInfoDraft.withResolvedInstitution(
    institutionOptions: List<ProfileInstitutionOption>
): ProfileInfoDraft {
    // An ID match beats a name match, and names compare exactly against the trimmed community.
    // Example: institutionId 7 is absent from the options but community "A" names an option, so
    // that option's name and ID replace both fields.
    val matchedById = institutionId?.let { targetId ->
        institutionOptions.firstOrNull { institution -> institution.id == targetId }
    }
    val matchedByName = community.trim().takeIf { it.isNotBlank() }?.let { targetName ->
        institutionOptions.firstOrNull { institution -> institution.name == targetName }
    }
    val matchedInstitution = matchedById ?: matchedByName
    return if (matchedInstitution != null) {
        copy(
            community = matchedInstitution.name,
            institutionId = matchedInstitution.id
        )
    } else {
        // With no match, institutionId is kept as it was and only community is trimmed.
        copy(community = community.trim())
    }
}

internal fun ProfileUpdateRequest.toElderProfileData(
    community: String,
    interestIds: List<Int>? = null
): ElderProfileData {
    // A blank community is sent as a null institution; profileCompleted is always true.
    val normalizedCommunity = community.trim()
    return ElderProfileData(
        name = name,
        sex = sex,
        birthday = birthday,
        institutionId = institutionId,
        institution = normalizedCommunity.takeIf { it.isNotBlank() },
        medicalHistory = medicalHistory,
        profileCompleted = true,
        interestIds = interestIds
    )
}

/**
 * Codes 1 and 2 pass through; otherwise English (case-insensitive) or Chinese gender text maps to
 * them. Example: sex 0 with gender "MALE" gives 1; unknown text gives null.
 */
private fun resolveProfileSex(
    sex: Int?,
    gender: String?
): Int? {
    if (sex == 1 || sex == 2) return sex
    if (gender.equals("male", ignoreCase = true) || gender == "男") return 1
    if (gender.equals("female", ignoreCase = true) || gender == "女") return 2
    return null
}

internal fun V2InterestResponse.resolveSelectedIds(): List<Int> {
    // Positive explicit IDs win; flagged options are used only when none remain.
    val explicitIds = selectedIds.orEmpty().filter { it > 0 }.distinct()
    if (explicitIds.isNotEmpty()) {
        return explicitIds
    }

    return groups.orEmpty()
        .asSequence()
        .flatMap { group -> group.children.orEmpty().asSequence() }
        .filter { option -> option.selected == true }
        .mapNotNull { option -> option.id }
        .filter { interestId -> interestId > 0 }
        .distinct()
        .toList()
}

internal fun V2InterestResponse.toProfileInterestCategories(): List<ProfileInterestCategory> {
    // Drops groups lacking an id or any named option, labels blank group names "兴趣", and keeps the
    // first group per duplicate id.
    return groups.orEmpty()
        .mapNotNull { group ->
            val groupId = group.id ?: return@mapNotNull null
            val options = group.children.orEmpty().mapNotNull { option ->
                val optionId = option.id ?: return@mapNotNull null
                val optionName = option.name?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                ProfileInterestOption(
                    id = optionId,
                    name = optionName
                )
            }
            if (options.isEmpty()) return@mapNotNull null
            ProfileInterestCategory(
                id = groupId,
                name = group.name?.trim().orEmpty().takeIf { it.isNotBlank() } ?: "兴趣",
                options = options
            )
        }
        .distinctBy { category -> category.id }
}

fun ProfileInfoUiState.withToggledInterestOption(optionId: Int): ProfileInfoUiState {
    // Returns the state unchanged before categories load or for unknown option IDs, so the draft
    // only ever gets listed options.
    if (interestCategories.isEmpty()) return this
    val categoryExists = interestCategories.any { it.options.any { option -> option.id == optionId } }
    if (!categoryExists) return this
    return copy(
        draft = draft.copy(
            selectedInterestIds = toggleProfileInterestOption(
                selectedIds = draft.selectedInterestIds,
                optionId = optionId
            )
        )
    )
}
