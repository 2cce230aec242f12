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
            draft = toProfileInfoDraftFromCache(AppConfig.userInfo)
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
            val interestCategories = interestResponse?.let(::toProfileInterestCategories).orEmpty()
            val resolvedInterestIds = interestResponse?.let(::resolveSelectedIds).orEmpty()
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
            val cacheFallback = toProfileInfoDraftFromCache(AppConfig.userInfo, institutions)
            val baseDraft = remoteProfile
                ?.let { toProfileInfoDraft(it, institutions, medicalOptions) }
                ?: cacheFallback
            // Institution resolution runs on both the remote and the cached draft, against the
            // list just loaded.
            val resolvedDraft = withResolvedInstitution(baseDraft, institutions)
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
        _uiState.update { state -> withToggledInterestOption(state, optionId) }
    }

    fun onMedicalHistoryToggle(optionId: String) {
        _uiState.update { state ->
            state.copy(
                draft = state.draft.copy(
                    selectedMedicalHistoryIds = state.draft.selectedMedicalHistoryIds.toggleMedicalHistory(optionId)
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
                            institution = state.draft.community,
                            interestIds = state.draft.selectedInterestIds.toList().sorted()
                                .takeIf { state.interestCategories.isNotEmpty() }
                        )
                    )
                }
                // Without a fresh profile, the local draft is kept, with name, birthday, sex and
                // institutionId overwritten by the values from the request.
                val nextDraft = refreshedProfile?.let {
                    toProfileInfoDraft(it, state.institutionOptions, state.medicalHistoryOptions)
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
