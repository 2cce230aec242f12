/*
 * Backs a profile-editing screen by keeping one ProfileInfoUiState in a StateFlow, first built
 * from the cached user info and then replaced from the server. loadProfileInfo fetches
 * institutions, interest options, the medical disease config and the personal profile one after
 * another, and combines them into a draft that is stored as both draft and originalDraft. The
 * on…Change handlers change only draft, so comparing draft with originalDraft tells saveProfile
 * whether there is anything to send. saveProfile validates the draft, submits it, reads the
 * profile again and resets both drafts to the result, while consumeMessage and consumeSaveSuccess
 * clear one-shot signals after the screen has shown them.
 */
package com.brinobex.elderly.general.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.UserInfo
import com.brinobex.elderly.general.api.V2InterestResponse
import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileInfoViewModel : ViewModel() {
    /**
     * The state is built in two steps so that originalDraft starts equal to the cache-derived
     * draft, and no unsaved change is reported before the first load.
     */
    private val _uiState = MutableStateFlow(
        ProfileInfoUiState(
            draft = AppConfig.userInfo.toProfileInfoDraftFromCache()
        ).let { initial -> initial.copy(originalDraft = initial.draft) }
    )

    val uiState: StateFlow<ProfileInfoUiState> = _uiState.asStateFlow()

    init {
        // Loading starts at construction, so the screen shows cached values first and server
        // values once the coroutine finishes.
        loadProfileInfo()
    }

    fun loadProfileInfo() {
        // Returns without launching a second load while the state is marked as loading.
        if (_uiState.value.isLoading) {
            return
        }

        viewModelScope.launch {
            // Clearing message here removes an earlier error while a reload is running.
            _uiState.update { it.copy(isLoading = true, message = null) }

            // Only the first failure is reported to the user.
            var loadError: Throwable? = null
            // Each fetch has its own try, so one failure does not stop the later fetches, and a
            // failed institution list simply becomes empty.
            val institutions = try {
                buildProfileInstitutionOptions(ApiService.getInstitutionList())
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling viewModelScope ends the coroutine
                // and is not recorded as a load error.
                throw error
            } catch (error: Throwable) {
                loadError = error
                emptyList()
            }
            val interestResponse = try {
                ApiService.getInterestOptions()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // `loadError ?: error` keeps the earliest failure, so if both the institution list
                // and the interest options fail, the institution error is the one shown.
                loadError = loadError ?: error
                null
            }
            // When the interest request failed, interestResponse is null and both the categories
            // and the resolved ids become empty lists.
            val interestCategories = interestResponse?.toProfileInterestCategories().orEmpty()
            val resolvedInterestIds = interestResponse?.resolveSelectedIds().orEmpty()
            val medicalOptionsResult = try {
                val config = ApiService.getElderGlobalConfig()
                // The Boolean records whether the config really arrived, and
                // isMedicalHistoryLoaded later feeds shouldSubmitMedicalHistory, so a failed
                // config can be told apart from a config with no disease options.
                buildProfileMedicalHistoryOptions(config.medicalDiseaseOptions) to true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                loadError = loadError ?: error
                buildProfileMedicalHistoryOptions(emptyList()) to false
            }
            val (medicalOptions, medicalLoaded) = medicalOptionsResult

            val remoteProfile = try {
                // A successful fetch also updates AppConfig, so cacheFallback below reads the
                // newest cached values.
                ApiService.getPersonalInfo().also { AppConfig.updatePersonalInfo(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                loadError = loadError ?: error
                null
            }

            // Built on every load but used only when remoteProfile is null.
            val cacheFallback = AppConfig.userInfo.toProfileInfoDraftFromCache(institutions)
            val baseDraft = remoteProfile
                ?.let { it.toProfileInfoDraft(institutions, medicalOptions) }
                ?: cacheFallback
            // Institution resolution runs on both the remote and the cached draft, against the
            // list just loaded.
            val resolvedDraft = baseDraft.withResolvedInstitution(institutions)
            // Ids from the interest options response are used only when the profile's interestIds
            // is null and the response resolved at least one id; a non-null list from the profile
            // is kept as it is.
            val hydratedDraft = if (remoteProfile?.interestIds == null && resolvedInterestIds.isNotEmpty()) {
                resolvedDraft.copy(selectedInterestIds = resolvedInterestIds.toSet())
            } else {
                resolvedDraft
            }
            val initializedDraft = initializeProfileInterestSelection(
                hydratedDraft.selectedInterestIds,
                interestCategories
            ).let { initializedIds ->
                hydratedDraft.copy(selectedInterestIds = initializedIds)
            }

            // Draft and originalDraft get the same value, so right after a load
            // hasProfileInfoDraftChanges reports no change and saveSuccess is reset.
            _uiState.update { state ->
                state.copy(
                    draft = initializedDraft,
                    originalDraft = initializedDraft,
                    institutionOptions = institutions,
                    interestCategories = interestCategories,
                    selectedInterestCategoryId = resolveProfileInterestCategoryId(
                        interestCategories,
                        initializedDraft.selectedInterestIds,
                        state.selectedInterestCategoryId
                    ),
                    medicalHistoryOptions = medicalOptions,
                    isMedicalHistoryLoaded = medicalLoaded,
                    isLoading = false,
                    message = loadError?.let {
                        // The mapper gets the error together with a fixed default text for loading
                        // failures.
                        AuthErrorMapper.errorMessage(
                            it,
                            "资料加载失败，请稍后重试"
                        )
                    },
                    saveSuccess = false
                )
            }
        }
    }

    /**
     * The name goes through sanitizeProfileInfoName before it is stored, while birthday and sex
     * below are stored as given.
     */
    fun onNameChange(value: String) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(name = sanitizeProfileInfoName(value)),
                message = null,
                saveSuccess = false
            )
        }
    }

    fun onBirthdayChange(value: String) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(birthday = value),
                message = null,
                saveSuccess = false
            )
        }
    }

    fun onSexChange(sex: Int) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(sex = sex),
                message = null,
                saveSuccess = false
            )
        }
    }

    fun onCommunityChange(option: ProfileInstitutionOption) {
        _uiState.update { state ->
            state.copy(
                draft = selectProfileInstitution(state.draft, option),
                message = null,
                saveSuccess = false
            )
        }
    }

    /**
     * Switching category only changes which category is shown; draft, message and saveSuccess stay
     * as they are, so it does not count as an edit.
     */
    fun onInterestCategoryChange(categoryId: Int) {
        _uiState.update { state ->
            state.copy(
                selectedInterestCategoryId = selectProfileInterestCategory(
                    categoryId,
                    state.interestCategories
                )
            )
        }
    }

    fun onInterestOptionToggle(optionId: Int) {
        // withToggledInterestOption takes the whole state and returns the whole new state.
        _uiState.update { state -> state.withToggledInterestOption(optionId) }
    }

    fun onMedicalHistoryToggle(optionId: String) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(
                    selectedMedicalHistoryIds = toggleMedicalHistory(state.draft.selectedMedicalHistoryIds, optionId)
                ),
                message = null,
                saveSuccess = false
            )
        }
    }

    /**
     * Only the first 50 characters are kept, so a 60-character entry is cut to 50.
     */
    fun onOtherMedicalHistoryChange(value: String) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(otherMedicalHistory = value.take(50)),
                message = null,
                saveSuccess = false
            )
        }
    }

    fun saveProfile() {
        val state = _uiState.value
        if (state.isSaving) {
            return
        }
        // A null request means the draft cannot be sent, and the validator's message is shown, or
        // a generic one if it returns null.
        val request = buildProfileUpdateRequest(state.draft)
        if (request == null) {
            _uiState.update {
                it.copy(
                    message = validateProfileInfoDraft(state.draft) ?: "资料参数异常，请检查后重试"
                )
            }
            return
        }
        // An unchanged draft is reported as saved without a network call.
        if (!hasProfileInfoDraftChanges(state.draft, state.originalDraft)) {
            _uiState.update { it.copy(saveSuccess = true) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, message = null) }

            // The request uses the captured `state`, so edits made after the tap are not part of
            // this save.
            val medicalHistory = try {
                val medicalHistory = state.draft.toMedicalHistoryData(state.medicalHistoryOptions)
                    .takeIf {
                        shouldSubmitMedicalHistory(
                            state.isMedicalHistoryLoaded,
                            state.medicalHistoryOptions,
                            state.draft,
                            state.originalDraft
                        )
                    }
                // Interest ids are sent sorted, or null when no interest categories were loaded.
                val interestIds = state.draft.selectedInterestIds.toList().sorted()
                    .takeIf { state.interestCategories.isNotEmpty() }
                ApiService.updateBasicInfo(
                    name = request.name,
                    sex = request.sex,
                    birthday = request.birthday,
                    institutionId = request.institutionId,
                    medicalHistory = medicalHistory,
                    interestIds = interestIds
                )
                // The try yields the medical history that was actually sent, which the cache
                // fallback below reuses.
                medicalHistory
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        message = AuthErrorMapper.errorMessage(
                            error,
                            "保存失败，请稍后重试"
                        )
                    )
                }
                return@launch
            }

            // A failed re-read is not reported, because the update call has already succeeded;
            // null selects the local fallback.
            val refreshedProfile = try {
                ApiService.getPersonalInfo().also { AppConfig.updatePersonalInfo(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                null
            }

            try {
                val fallbackRequest = request.copy(medicalHistory = medicalHistory)
                // Without a fresh profile from the server, cache what was just submitted.
                if (refreshedProfile == null) {
                    AppConfig.updatePersonalInfo(
                        fallbackRequest.toElderProfileData(
                            community = state.draft.community,
                            interestIds = state.draft.selectedInterestIds.toList().sorted()
                                .takeIf { state.interestCategories.isNotEmpty() }
                        )
                    )
                }
                // Without a fresh profile, the local draft is kept, with name, birthday, sex and
                // institutionId overwritten by the values from the request.
                val nextDraft = refreshedProfile?.let {
                    it.toProfileInfoDraft(state.institutionOptions, state.medicalHistoryOptions)
                } ?: state.draft.copy(
                    name = request.name,
                    birthday = request.birthday,
                    sex = request.sex,
                    institutionId = request.institutionId
                )
                // Resetting originalDraft to nextDraft marks the saved values as the new baseline
                // for change detection.
                _uiState.update {
                    it.copy(
                        draft = nextDraft,
                        originalDraft = nextDraft,
                        isSaving = false,
                        saveSuccess = true
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        message = AuthErrorMapper.errorMessage(
                            error,
                            "保存失败，请稍后重试"
                        )
                    )
                }
            }
        }
    }

    /**
     * Called by the screen after it shows a message, so the same message is not shown again.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Called by the screen after it handles a save, so later state updates do not repeat the
     * success action.
     */
    fun consumeSaveSuccess() {
        _uiState.update { it.copy(saveSuccess = false) }
    }
}

/*
 * Converts profile data between cached user info, server elder-profile data, edit drafts and
 * update payloads, and turns interest responses into selectable categories. Both draft builders
 * normalize the fields the same way. They then call withResolvedInstitution, which replaces the
 * free-text community with a known institution option whenever one matches. The interest helpers
 * pick the preselected IDs from a V2InterestResponse, and toggling changes the draft only once
 * categories are loaded and contain the option.
 */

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
        otherMedicalHistory = medicalHistorySelection.otherText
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
    // A blank community is sent as a null institution; hasProfile is always true.
    val normalizedCommunity = community.trim()
    return ElderProfileData(
        name = name,
        sex = sex,
        birthday = birthday,
        agencyId = institutionId,
        institution = normalizedCommunity.takeIf { it.isNotBlank() },
        medicalHistory = medicalHistory,
        hasProfile = true,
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
                selectedOptionIds = draft.selectedInterestIds,
                optionId = optionId
            )
        )
    )
}
