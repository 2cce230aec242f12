/*
 * Pure helper functions for the profile-edit screen. They turn server institution and disease
 * lists into dropdown options, keep interest and medical-history selections as immutable sets, and
 * convert between the editable draft and the data sent back. Medical history uses prefixed disease
 * ids plus one fixed other option, whose free text gathers any labels that match no known disease.
 * Validation gates building the update request, and the remaining helpers derive the save-button
 * state and whether leaving needs confirmation. No function keeps state, so callers pass the
 * current draft and its original snapshot on every call.
 */
package com.brinobex.elderly.general.ui.profile

import com.brinobex.elderly.general.api.InstitutionData
import com.brinobex.elderly.general.api.MedicalHistoryData
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

internal const val ProfileCommunityDropdownMaxVisibleCount = 5
internal const val ProfileOtherMedicalHistoryOptionId = "other"
internal const val ProfileInfoUnsavedExitConfirmText = "退出"
internal const val ProfileInfoUnsavedExitStayText = "继续编辑"
internal const val ProfileInfoUnsavedExitMessage = "内容未保存，确定离开吗？"

private const val ProfileMedicalHistoryOptionIdPrefix = "disease:"

internal fun visibleProfileCommunityCount(
    options: List<ProfileInstitutionOption>,
): Int = options.size.coerceAtMost(ProfileCommunityDropdownMaxVisibleCount)

/**
 * The fallback is the first category, then 0 when the list is empty; asking for id 9 among
 * categories [3, 5] yields 3.
 */
internal fun selectProfileInterestCategory(
    categoryId: Int,
    categories: List<ProfileInterestCategory>,
): Int = categories.firstOrNull { it.id == categoryId }?.id
    ?: categories.firstOrNull()?.id
    ?: 0

internal fun selectedProfileInterestCount(
    category: ProfileInterestCategory,
    selectedOptionIds: Set<Int>,
): Int = category.options.count { it.id in selectedOptionIds }

internal fun toggleProfileInterestOption(
    selectedOptionIds: Set<Int>,
    optionId: Int,
): Set<Int> = if (selectedOptionIds.contains(optionId)) {
    selectedOptionIds - optionId
} else {
    selectedOptionIds + optionId
}

internal fun initializeProfileInterestSelection(
    selectedOptionIds: Set<Int>,
    categories: List<ProfileInterestCategory>,
): Set<Int> {
    // Collects every option id across all categories so that stale ids from an earlier selection
    // can be dropped.
    val availableOptionIds = categories
        .asSequence()
        .flatMap { category -> category.options.asSequence() }
        .map(ProfileInterestOption::id)
        .toSet()
    val filteredSelection = selectedOptionIds.filter { it in availableOptionIds }.toSet()
    // An existing selection is kept (minus unknown ids); only an empty one gets a default.
    if (selectedOptionIds.isNotEmpty()) return filteredSelection

    // An empty selection defaults to the first option of the first category, or stays empty when
    // that option does not exist.
    return categories
        .firstOrNull()
        ?.options
        ?.firstOrNull()
        ?.let { setOf(it.id) }
        ?: emptySet()
}

/**
 * Picks the first category, in list order, that holds any selected option, so a selection spread
 * over categories 3 and 5 opens on whichever comes first; with no match it defers to the fallback
 * rule.
 */
internal fun resolveProfileInterestCategoryId(
    categories: List<ProfileInterestCategory>,
    selectedOptionIds: Set<Int>,
    fallbackCategoryId: Int = 0,
): Int = categories
    .firstOrNull { category -> category.options.any { it.id in selectedOptionIds } }
    ?.id
    ?: selectProfileInterestCategory(fallbackCategoryId, categories)

internal fun buildProfileInstitutionOptions(
    institutions: List<InstitutionData>,
): List<ProfileInstitutionOption> {
    return institutions
        .mapNotNull { institution ->
            val id = institution.id?.takeIf { it > 0L } ?: return@mapNotNull null
            val name = institution.name?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ProfileInstitutionOption(id = id, name = name)
        }
        .distinctBy { it.id }
}

internal fun selectProfileInstitution(
    draft: ProfileInfoDraft,
    option: ProfileInstitutionOption,
): ProfileInfoDraft = draft.copy(
    community = option.name,
    institutionId = option.id,
)

internal fun normalizeMedicalDiseaseOptions(
    diseaseNames: List<String>?,
): List<String> {
    // The server's 其他 entry is removed because buildProfileMedicalHistoryOptions always appends
    // its own fixed other option; names are trimmed and deduplicated first.
    return diseaseNames
        .orEmpty()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .filter { it != "其他" }
        .distinct()
}

internal fun buildProfileMedicalHistoryOptions(
    diseaseNames: List<String>?,
): List<ProfileMedicalHistoryOption> {
    // Prefixed ids keep real diseases apart from the fixed other id; a disease "X" gets the id
    // "disease:X".
    val diseaseOptions = normalizeMedicalDiseaseOptions(diseaseNames).map { name ->
        ProfileMedicalHistoryOption(
            id = "$ProfileMedicalHistoryOptionIdPrefix$name",
            displayName = name,
        )
    }
    // The other option is always last, so the list is never empty even when the server sends no
    // diseases.
    return diseaseOptions + ProfileMedicalHistoryOption(
        id = ProfileOtherMedicalHistoryOptionId,
        displayName = "其他",
    )
}

internal fun toggleMedicalHistory(
    selectedIds: Set<String>,
    optionId: String,
): Set<String> = if (optionId in selectedIds) {
    selectedIds - optionId
} else {
    selectedIds + optionId
}

internal fun buildProfileMedicalHistorySelection(
    medicalHistory: MedicalHistoryData?,
    options: List<ProfileMedicalHistoryOption>,
): ProfileMedicalHistorySelection {
    // A null history gives no selection and empty free text.
    if (medicalHistory == null) return ProfileMedicalHistorySelection(emptySet(), "")

    // A linked set keeps selected ids in the order their labels matched.
    val selectedIds = linkedSetOf<String>()
    val unmatchedDiseases = mutableListOf<String>()

    medicalHistory.label
        .orEmpty()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .forEach { disease ->
            val option = options.firstOrNull { candidate ->
                candidate.id != ProfileOtherMedicalHistoryOptionId &&
                    candidate.displayName == disease &&
                    candidate.id !in selectedIds
            }
            if (option != null) {
                selectedIds += option.id
            } else {
                unmatchedDiseases += disease
            }
        }

    // Unmatched labels come before the stored other entries; unmatched ["A"] plus other ["B"]
    // joins to "A、B" and switches on the other option.
    val otherMedicalHistory = (
        unmatchedDiseases + medicalHistory.other.orEmpty()
        ).map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    if (otherMedicalHistory.isNotEmpty()) {
        selectedIds += ProfileOtherMedicalHistoryOptionId
    }

    return ProfileMedicalHistorySelection(
        selectedIds = selectedIds,
        otherText = otherMedicalHistory.joinToString("、"),
    )
}

internal fun ProfileInfoDraft.toMedicalHistoryData(
    options: List<ProfileMedicalHistoryOption>,
): MedicalHistoryData {
    // Iterates the options rather than the selected set, so selected ids missing from the current
    // options are left out and labels follow option order.
    val selectedDiseaseLabels = options
        .asSequence()
        .filter { it.id != ProfileOtherMedicalHistoryOptionId }
        .filter { it.id in selectedMedicalHistoryIds }
        .map(ProfileMedicalHistoryOption::displayName)
        .distinct()
        .toList()

    // Splits on 、, ASCII and full-width commas and semicolons, and newlines, so "A、B；A" becomes
    // ["A", "B"]; when other is not selected, its text is discarded even if it is non-empty.
    val otherLabels = if (ProfileOtherMedicalHistoryOptionId in selectedMedicalHistoryIds) {
        Regex("[、,，;；\\n]+")
            .split(otherMedicalHistory)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    } else {
        emptyList()
    }

    return MedicalHistoryData(
        label = selectedDiseaseLabels,
        other = otherLabels,
    )
}

/**
 * Keeps at most the first 10 UTF-16 chars.
 */
internal fun sanitizeProfileInfoName(value: String): String = value.take(10)

/**
 * Any string LocalDate.parse rejects gives null instead of an exception.
 */
internal fun parseProfileInfoBirthdayOrNull(value: String): LocalDate? = runCatching {
    LocalDate.parse(value)
}.getOrNull()

/**
 * On a parse failure the raw input is shown unchanged; valid ISO dates render with unpadded month
 * and day.
 */
internal fun formatProfileInfoBirthday(value: String): String {
    return runCatching {
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
    }.getOrDefault(value)
}

internal fun hasProfileInfoDraftChanges(
    draft: ProfileInfoDraft,
    original: ProfileInfoDraft,
): Boolean = draft != original

internal fun hasUnsavedMedicalHistoryChanges(
    draft: ProfileInfoDraft,
    original: ProfileInfoDraft,
): Boolean = draft.selectedMedicalHistoryIds != original.selectedMedicalHistoryIds ||
    draft.otherMedicalHistory != original.otherMedicalHistory

internal fun shouldSubmitMedicalHistory(
    isMedicalHistoryLoaded: Boolean,
    options: List<ProfileMedicalHistoryOption>,
    draft: ProfileInfoDraft,
    original: ProfileInfoDraft,
): Boolean {
    val historyAvailableForSave = isMedicalHistoryLoaded &&
        options.any { it.id != ProfileOtherMedicalHistoryOptionId }
    // True when history was edited, or whenever it is loaded and at least one real disease option
    // exists, so loaded history is resubmitted even without edits.
    return hasUnsavedMedicalHistoryChanges(draft, original) || historyAvailableForSave
}

internal fun validateProfileInfoDraft(draft: ProfileInfoDraft): String? {
    if (draft.name.trim().isBlank()) return "请输入姓名"
    val birthday = draft.birthday.trim()
    if (birthday.isBlank()) return "请选择生日"
    // The pattern limits input to a four-digit-year form first; parsing then rejects impossible
    // dates such as a thirteenth month.
    if (!birthday.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
        return "生日格式应为 YYYY-MM-DD"
    }
    try {
        LocalDate.parse(birthday)
    } catch (e: DateTimeParseException) {
        return "请输入有效生日"
    }
    // Only 1 and 2 pass; a null sex is not in the range and fails too.
    if (draft.sex !in 1..2) return "请选择性别"
    if (draft.institutionId == null || draft.institutionId <= 0L) return "请选择所属社区"
    return null
}

internal fun buildProfileUpdateRequest(
    draft: ProfileInfoDraft,
): ProfileUpdateRequest? {
    // Passing validation means sex and institutionId are non-null, so the elvis returns below are
    // not reached after it.
    if (validateProfileInfoDraft(draft) != null) return null

    return ProfileUpdateRequest(
        name = draft.name.trim(),
        sex = draft.sex ?: return null,
        birthday = draft.birthday.trim(),
        institutionId = draft.institutionId ?: return null,
    )
}

internal fun buildProfileInfoActionState(
    isLoading: Boolean,
    isSaving: Boolean,
): ProfileInfoActionState = ProfileInfoActionState(
    canEdit = !isLoading && !isSaving,
    saveButtonText = when {
        isLoading -> "资料加载中"
        isSaving -> "保存中"
        else -> "保存信息"
    },
)

internal fun shouldConfirmProfileExit(
    hasUnsavedChanges: Boolean,
    isSaving: Boolean,
): Boolean = hasUnsavedChanges && !isSaving
