/*
 * Pure checks used before activity registration: one reports whether a user's profile has a name,
 * a sex of 1 or 2 and a birthday, and the other returns the form's first error message in a fixed
 * order, or null when every check passes.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.UserInfo
import java.time.LocalDate
import java.time.format.DateTimeParseException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.EventFeedItemData
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.UmengEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun hasCompleteRegistrationProfile(userInfo: UserInfo?): Boolean {
    return userInfo?.let {
        !it.name.isNullOrBlank() && it.sex in 1..2 && !it.birthday.isNullOrBlank()
    } ?: false
}

// ── 表单纯函数校验 ───────────────────────────────────────────────────
/**
 * 返回首个错误提示；null 表示通过。
 */
fun validateForm(form: ActivityFormState): String? {
    if (form.name.trim().isBlank()) return "请填写姓名"
    val birthday = form.birthday.trim()
    if (!birthday.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) return "生日格式应为 YYYY-MM-DD"
    try {
        // The regex only checks the shape; parsing also rejects impossible dates such as
        // 2023-02-30.
        LocalDate.parse(birthday)
    } catch (e: DateTimeParseException) {
        return "请输入有效生日"
    }
    if (form.sex !in 1..2) return "请选择性别"
    if (form.community.isBlank()) return "尚未绑定所属社区，请联系社区工作人员"
    if (!form.agreed) return "请先阅读并同意活动免责声明"
    return null
}

/*
 * Backs the activity and match screens with one ActivityUiState stream covering the detail, the
 * registration form, form and quick registration, and the list and cancellation of registrations.
 * Detail loads show the item cached in ActivityFeedStore at once, then replace it with the data
 * source's result, and a version counter discards late responses. Successful register and cancel
 * calls write the changed item back to ActivityFeedStore, so a later read of that item sees the
 * new registered flag. The registrationSucceeded and cancellationSucceeded flags are one-shot signals that stay set
 * until the matching consume method is called. Failures become a message, while coroutine
 * cancellation is rethrown so it still ends the job.
 */
/**
 * The detail source can be swapped through the constructor, while profile, registration and
 * cancellation calls always go to ApiService directly.
 */
class ActivityViewModel(
    private val detailDataSource: EventDetailDataSource = ApiEventDetailDataSource
) : ViewModel() {

    private val _uiState = MutableStateFlow(ActivityUiState())
    val uiState: StateFlow<ActivityUiState> = _uiState.asStateFlow()
    /**
     * Set only when loadRegistration fetches the profile; while it is null, submitRegistration
     * always saves basic info before registering.
     */
    private var loadedProfile: ElderProfileData? = null
    /**
     * Each detail request gets the next number, and only the request holding the latest number may
     * write its result. For example, loadActivity(1) takes 1 and loadMatch(2) takes 2, so a late
     * reply for activity 1 is dropped.
     */
    private var detailRequestVersion = 0

    fun loadActivity(activityId: Int) {
        val cachedActivity = ActivityFeedStore.get(activityId, "activity")
        loadDetail(cached = cachedActivity, notFoundMessage = "未找到该活动") {
            detailDataSource.loadActivityDetail(activityId)
        }
    }

    fun loadMatch(matchId: Int) {
        val cachedMatch = ActivityFeedStore.get(matchId, "match")
        loadDetail(cached = cachedMatch, notFoundMessage = "未找到该赛事") {
            detailDataSource.loadMatchDetail(matchId)
        }
    }

    private fun loadDetail(
        cached: EventFeedItemData?,
        notFoundMessage: String,
        request: suspend () -> EventFeedItemData
    ) {
        // The number is taken before launch, so the order of calls decides which request is
        // newest, not the order in which coroutines start.
        val requestVersion = detailRequestVersion + 1
        detailRequestVersion = requestVersion
        viewModelScope.launch {
            // A cached item is shown at once without a spinner, and the loading flag is raised
            // only when nothing is cached; with no cache, the previously shown item stays on
            // screen.
            _uiState.update { it.copy(activity = cached ?: it.activity, isLoading = cached == null, message = null) }
            try {
                val activity = request()
                // A newer detail request has started; drop this result.
                if (requestVersion != detailRequestVersion) return@launch
                ActivityFeedStore.put(activity)
                // A result with a null id counts as not found, so the item is still stored and
                // shown, and the not-found text is set as the message.
                val message = if (activity.id == null) notFoundMessage else null
                _uiState.update { it.copy(activity = activity, isLoading = false, message = message) }
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                // Stale failures are dropped as well, so an old error cannot replace a newer
                // result.
                if (requestVersion != detailRequestVersion) return@launch
                // When a cached item is on screen, the error is swallowed and the cached content
                // stays, with only the spinner cleared.
                _uiState.update { ui ->
                    if (cached != null) {
                        ui.copy(isLoading = false)
                    } else {
                        ui.copy(
                            isLoading = false,
                            message = throwable.message ?: "请求失败，请稍后重试"
                        )
                    }
                }
            }
        }
    }

    fun loadRegistration(activityId: Int) {
        // The detail load and the profile load run at the same time, and each one clears isLoading
        // when it finishes.
        loadActivity(activityId)
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            runApi({ ApiService.getPersonalInfo() }) { info ->
                loadedProfile = info
                AppConfig.updatePersonalInfo(info)
                _uiState.update {
                    // Profile values prefill the form; a sex outside 1..2 (for example 0) becomes
                    // null, and institution is passed by position as the fourth field.
                    it.copy(
                        isLoading = false,
                        form = ActivityFormState(
                            name = info.name.orEmpty(),
                            birthday = info.birthday.orEmpty(),
                            sex = info.sex?.takeIf { sex -> sex in 1..2 },
                            info.institution.orEmpty()
                        )
                    )
                }
            }
        }
    }

    fun updateForm(transform: (ActivityFormState) -> ActivityFormState) {
        // Any form edit also clears the current message, so a validation error disappears once the
        // user changes something.
        _uiState.update { it.copy(form = transform(it.form), message = null) }
    }

    fun submitRegistration(activityId: Int) {
        val current = _uiState.value
        if (current.isSubmitting) return
        val form = current.form
        // A non-null result is shown as the message and stops the submit before any network call.
        val validationMessage = validateForm(form)
        if (validationMessage != null) {
            _uiState.update { it.copy(message = validationMessage) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, message = null) }
            UmengEvents.report(
                UmengEvents.Event.ActivityRegisterSubmit,
                "source" to "form"
            )
            // Records which step failed, so the failure report can tell a profile-save error from
            // a registration error.
            var failureStage = "save_profile"
            try {
                // Trimmed form values are compared with the loaded profile; for example, a profile
                // name "Li" and form "Li " count as unchanged, so no update call is made.
                val basicInfoChanged = loadedProfile?.let {
                    it.name != form.name.trim() ||
                        it.birthday != form.birthday.trim() ||
                        it.sex != form.sex
                } ?: true
                if (basicInfoChanged) {
                    ApiService.updateBasicInfo(
                        name = form.name.trim(),
                        sex = form.sex,
                        birthday = form.birthday.trim()
                    )
                }
                failureStage = "register"
                ApiService.registerActivity(activityId)
                UmengEvents.report(
                    UmengEvents.Event.ActivityRegisterResult,
                    "source" to "form",
                    "result" to "success"
                )
                // The item shown on screen is preferred when it is this activity, and the store
                // is the fallback; when neither exists, the state keeps its current activity.
                val updated = (_uiState.value.activity?.takeIf { it.id == activityId } ?: ActivityFeedStore.get(activityId))?.copy(joined = true)
                updated?.let(ActivityFeedStore::put)
                _uiState.update { it.copy(activity = updated ?: it.activity, isSubmitting = false, registrationSucceeded = true, message = "报名成功") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                UmengEvents.report(
                    UmengEvents.Event.ActivityRegisterResult,
                    "source" to "form",
                    "result" to "failed",
                    "fail_stage" to failureStage
                )
                // On failure the form is left as typed, so the user can retry without re-entering
                // it.
                _uiState.update { ui -> ui.copy(isSubmitting = false, message = e.message ?: "报名失败，请稍后重试") }
            }
        }
    }

    fun submitRegistrationFromFeed(activityId: Int) {
        // The quick path skips validation and the profile save, and registers directly.
        if (_uiState.value.isSubmitting) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, message = null) }
            UmengEvents.report(
                UmengEvents.Event.ActivityRegisterSubmit,
                "source" to "feed_quick"
            )
            try {
                ApiService.registerActivity(activityId)
                UmengEvents.report(
                    UmengEvents.Event.ActivityRegisterResult,
                    "source" to "feed_quick",
                    "result" to "success"
                )
                val updated = ActivityFeedStore.get(activityId)?.copy(joined = true)
                updated?.let(ActivityFeedStore::put)
                // The screen's activity is replaced only when it is the one just registered, and
                // any other displayed item is left alone.
                _uiState.update { ui ->
                    val nextActivity = if (ui.activity?.id == activityId) updated else ui.activity
                    ui.copy(activity = nextActivity, isSubmitting = false, registrationSucceeded = true, message = "报名成功")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                UmengEvents.report(
                    UmengEvents.Event.ActivityRegisterResult,
                    "source" to "feed_quick",
                    "result" to "failed",
                    "fail_stage" to "register"
                )
                _uiState.update { ui -> ui.copy(isSubmitting = false, message = e.message ?: "报名失败，请稍后重试") }
            }
        }
    }

    /**
     * Must be called after the UI handles success, or the flag stays true and would be seen again.
     */
    fun consumeRegistrationSuccess() {
        _uiState.update { it.copy(registrationSucceeded = false) }
    }

    fun loadRegistrations() {
        // Any load already in progress, including a detail load, makes this call a no-op.
        if (_uiState.value.isLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            runApi({ ApiService.getActivityRegistrations() }) { registrations ->
                _uiState.update { it.copy(isLoading = false, registrations = registrations) }
            }
        }
    }

    fun cancelRegistration(activityId: Int) {
        if (_uiState.value.isCancelling) return
        viewModelScope.launch {
            _uiState.update { it.copy(isCancelling = true, message = null) }
            try {
                ApiService.cancelActivityRegistration(activityId)
                // The list is filtered locally instead of being fetched again, and every entry
                // with this activity id is removed.
                val updated = _uiState.value.registrations
                    .filterNot { registration -> registration.activityId == activityId }
                // Clears the flag in the store only when the item is cached there.
                val updatedFeed = ActivityFeedStore.get(activityId)?.copy(joined = false)
                updatedFeed?.let(ActivityFeedStore::put)
                _uiState.update {
                    it.copy(
                        isCancelling = false,
                        registrations = updated,
                        cancellationSucceeded = true,
                        message = "已取消报名"
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _uiState.update { ui ->
                    ui.copy(isCancelling = false, message = e.message ?: "取消报名失败，请稍后重试")
                }
            }
        }
    }

    /**
     * Resets the one-shot cancel signal so it fires only once.
     */
    fun consumeCancellationSuccess() {
        _uiState.update { it.copy(cancellationSucceeded = false) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * onSuccess runs inside the try, so an exception it throws also becomes a message, and both
     * isLoading and isSubmitting are cleared on any failure.
     */
    private suspend fun <T> runApi(request: suspend () -> T, onSuccess: (T) -> Unit) {
        try {
            onSuccess(request())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            _uiState.update { it.copy(isLoading = false, isSubmitting = false, message = e.message ?: "请求失败，请稍后重试") }
        }
    }
}
