/*
 * Drives the AI family member's appearance step: the user picks a photo, it is checked locally,
 * then uploaded, registered with the member and sent for avatar generation, or the existing
 * generation is re-checked and retried. Screen state lives in one StateFlow, and chosen URIs and
 * results are also persisted in AiFamilyCreationStore so a restart can resume from them. Image
 * checking and form submission run as separate coroutines but share one attempt counter. Every
 * async step compares that counter and the selected URI against its own before writing state, so
 * results from a superseded attempt are dropped.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.app.UmengEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AiFamilyAppearanceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Seeded from persisted values, so a recreated screen shows the last accepted or submitted
     * photo instead of an empty form.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AiFamilyAppearanceState> = _state.asStateFlow()
    /**
     * Bumped by every new selection or submission; a coroutine holding an older value may no
     * longer change state or call back.
     */
    private var uploadAttempt = 0L
    private var imageValidationJob: Job? = null
    /**
     * Also used as a re-entry guard: while this job is active, further submit taps are ignored.
     */
    private var formSubmitJob: Job? = null

    /**
     * A cached local URI is kept only if isLocalUploadUri accepts it; otherwise the submitted
     * remote URL is shown as the selection. A stored URL implies the upload finished, hence
     * Uploaded at 100 rather than None at 0.
     */
    private fun initialState(): AiFamilyAppearanceState {
        val cachedPhotoUri = AiFamilyCreationStore.loadPhotoUri()?.takeIf(::isLocalUploadUri)
        val cachedPhotoUrl = AiFamilyCreationStore.loadSubmittedPhotoUrl()
        return AiFamilyAppearanceState(
            selectedImageUri = cachedPhotoUri ?: cachedPhotoUrl,
            uploadedImageUrl = cachedPhotoUrl,
            uploadStatus = if (cachedPhotoUrl != null) AiFamilyImageUploadStatus.Uploaded else AiFamilyImageUploadStatus.None,
            uploadProgress = if (cachedPhotoUrl != null) 100 else 0,
            avatarReady = AiFamilyCreationStore.loadAvatarReady()
        )
    }

    /**
     * Picking a photo supersedes any running submission or validation, so both jobs are cancelled
     * and the attempt counter moves on before the new check starts.
     */
    fun selectImage(uri: String) {
        val currentState = _state.value
        // The state's selectImage returns null when the pick should be ignored; nothing is
        // cancelled in that case.
        val nextState = currentState.selectImage(uri) ?: return
        formSubmitJob?.cancel()
        imageValidationJob?.cancel()
        uploadAttempt += 1
        val attempt = uploadAttempt
        _state.value = currentState.copy(
            formSubmitting = true,
            message = null
        )
        imageValidationJob = viewModelScope.launch {
            val accepted = isAiFamilyImageSpecValid(getApplication<Application>(), Uri.parse(uri))
            // Validation may outlive a newer pick; e.g. this check holds attempt 5 but the user
            // already chose again (attempt 6), so its result is discarded.
            if (attempt != uploadAttempt) return@launch
            if (!accepted) {
                // A rejected image reverts to the state from before the pick, so the previous
                // photo stays selected, and only raises the audit flag.
                _state.value = currentState.copy(
                    formSubmitting = false,
                    message = null,
                    photoAuditRejected = true
                )
                return@launch
            }
            // The old submitted URL belongs to the previous photo, so it is cleared once the new
            // one is accepted; otherwise a restart would treat it as already uploaded.
            AiFamilyCreationStore.savePhotoUri(uri)
            AiFamilyCreationStore.clearSubmittedPhotoUrl()
            // Not every content provider grants persistable permissions and the call throws for
            // those, so failure is ignored; the URI still works in this session.
            runCatching {
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            _state.value = nextState
        }
    }

    /**
     * Called by the screen after it shows a message so the same text is not shown again on the
     * next collection.
     */
    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /**
     * Resets the one-shot audit flag set by a local rejection or a server-side audit rejection.
     */
    fun consumePhotoAuditFailure() {
        _state.value = _state.value.copy(photoAuditRejected = false)
    }

    /**
     * submitMode picks the path: DirectNext finishes at once with the stored URL (empty if
     * none), MissingPhoto only shows a prompt, and the other two start a network job that needs a
     * stored role id.
     */
    fun uploadPhotoThenSubmit(
        onCompleted: (String) -> Unit,
        onManualServiceRequired: () -> Unit
    ) {
        if (formSubmitJob?.isActive == true) return
        val current = _state.value
        when (current.submitMode) {
            AiFamilyAppearanceSubmitMode.DirectNext -> {
                onCompleted(current.uploadedImageUrl.orEmpty())
            }
            AiFamilyAppearanceSubmitMode.MissingPhoto -> {
                _state.value = current.copy(message = mText(R.string.afb_msg_select_photo_first))
            }
            AiFamilyAppearanceSubmitMode.UploadPhoto,
            AiFamilyAppearanceSubmitMode.CheckGenerationStatus -> {
                val roleId = AiFamilyCreationStore.loadRoleId()
                if (roleId == null) {
                    _state.value = current.copy(message = mText(R.string.afb_msg_role_id_missing))
                    return
                }
                // The mode is captured here so the coroutine follows the branch chosen now, even
                // if state changes before it runs.
                val submitMode = current.submitMode
                formSubmitJob?.cancel()
                uploadAttempt += 1
                val attempt = uploadAttempt
                val localUri = current.selectedImageUri.orEmpty()
                // Only a fresh upload resets progress to 0 and shows Uploading; a status check
                // keeps the already-uploaded look.
                _state.value = current.copy(
                    uploadStatus = if (submitMode == AiFamilyAppearanceSubmitMode.UploadPhoto) AiFamilyImageUploadStatus.Uploading else current.uploadStatus,
                    uploadProgress = if (submitMode == AiFamilyAppearanceSubmitMode.UploadPhoto) 0 else current.uploadProgress,
                    formSubmitting = true,
                    message = null
                )
                // Both branches pass the current selection as the attempt URI; isCurrentAttempt
                // compares it with the live selection to spot a newer pick.
                formSubmitJob = viewModelScope.launch {
                    when (submitMode) {
                        AiFamilyAppearanceSubmitMode.CheckGenerationStatus -> {
                            checkGenerationStatus(
                                roleId = roleId,
                                photoUrl = current.uploadedImageUrl.orEmpty(),
                                localUri = localUri,
                                attempt = attempt,
                                onCompleted = onCompleted,
                                onManualServiceRequired = onManualServiceRequired
                            )
                        }
                        AiFamilyAppearanceSubmitMode.UploadPhoto -> {
                            uploadAndGenerate(
                                roleId = roleId,
                                localUri = current.selectedImageUri.orEmpty(),
                                attemptUri = localUri,
                                attempt = attempt,
                                onCompleted = onCompleted,
                                onManualServiceRequired = onManualServiceRequired
                            )
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Asks the server how generation for this role is going. When shouldSkipGenerationRetry is
     * false, it retries generation. Otherwise it finishes with the returned video URL and records
     * whether the current photo's generation succeeded.
     */
    private suspend fun checkGenerationStatus(
        roleId: Long,
        photoUrl: String,
        localUri: String,
        attempt: Long,
        onCompleted: (String) -> Unit,
        onManualServiceRequired: () -> Unit
    ) {
        runCatching {
            ApiService.getFamilyGenerateStatus(roleId)
        }.onSuccess { status ->
            if (!isCurrentAttempt(localUri, attempt)) return
            if (!shouldSkipGenerationRetry(status)) {
                retryGeneration(roleId, photoUrl, localUri, attempt, onCompleted, onManualServiceRequired)
                return
            }
            completeStatusCheck(
                photoUrl = photoUrl,
                videoUrl = status.videoUrl.orEmpty(),
                avatarReady = isCurrentPhotoGenerationSucceeded(status),
                localUri = localUri,
                attempt = attempt,
                onCompleted = onCompleted
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (!isCurrentAttempt(localUri, attempt)) return
            _state.value = _state.value.copy(
                formSubmitting = false,
                message = AuthErrorMapper.errorMessage(error, mText(R.string.afb_msg_generate_status_failed))
            )
        }
    }

    /**
     * The request is marked in the store before the API call, so the mark is saved even if the
     * call then fails. A failure to report the analytics event takes the failure path even though
     * the retry call itself succeeded.
     */
    private suspend fun retryGeneration(
        roleId: Long,
        photoUrl: String,
        localUri: String,
        attempt: Long,
        onCompleted: (String) -> Unit,
        onManualServiceRequired: () -> Unit
    ) {
        runCatching {
            AiFamilyCreationStore.markGenerateRequested()
            ApiService.retryFamilyAvatar(roleId)
        }.onSuccess {
            runCatching {
                UmengEvents.report(UmengEvents.Event.AiFamilyGenerationSubmitted, "mode" to "retry")
            }.onSuccess {
                completeGenerationSubmission(photoUrl, localUri, attempt, onCompleted)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                handleGenerationFailure(error, photoUrl, localUri, attempt, onManualServiceRequired)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            handleGenerationFailure(error, photoUrl, localUri, attempt, onManualServiceRequired)
        }
    }

    /**
     * Runs three steps in sequence: upload the file, attach the returned URL to the role with
     * createFamilyMember, then request avatar generation. Each stage checks the attempt before
     * changing state.
     */
    private suspend fun uploadAndGenerate(
        roleId: Long,
        localUri: String,
        attemptUri: String,
        attempt: Long,
        onCompleted: (String) -> Unit,
        onManualServiceRequired: () -> Unit
    ) {
        runCatching {
            ApiService.uploadFile(getApplication<Application>(), Uri.parse(localUri))
        }.onSuccess { fileResponse ->
            logI(
                "文件上传接口返回：url=${fileResponse.url}，path=${fileResponse.path}",
                TAG
            )
            val photoUrl = fileResponse.url.orEmpty()
            if (!isCurrentAttempt(attemptUri, attempt)) return
            // A successful response without a URL counts as a failed upload, since no later step
            // can proceed without it.
            if (photoUrl.isBlank()) {
                _state.value = _state.value.copy(
                    uploadedImageUrl = null,
                    uploadStatus = AiFamilyImageUploadStatus.Failed,
                    uploadProgress = 0,
                    formSubmitting = false,
                    message = mText(R.string.afb_msg_photo_upload_failed)
                )
                return
            }
            runCatching {
                ApiService.createFamilyMember(roleId = roleId, photoUrl = photoUrl)
            }.onSuccess {
                if (!isCurrentAttempt(attemptUri, attempt)) return
                // The photo is saved and marked Uploaded before generation starts, so if
                // generation then fails the user keeps the uploaded photo and can retry without
                // uploading again.
                AiFamilyCreationStore.saveSubmittedPhotoUrl(photoUrl)
                _state.value = _state.value.copy(
                    uploadedImageUrl = photoUrl,
                    uploadStatus = AiFamilyImageUploadStatus.Uploaded,
                    uploadProgress = 100
                )
                runCatching {
                    AiFamilyCreationStore.markGenerateRequested()
                    ApiService.generateFamilyAvatar(roleId)
                }.onSuccess {
                    runCatching {
                        UmengEvents.report(UmengEvents.Event.AiFamilyGenerationSubmitted, "mode" to "initial")
                    }.onSuccess {
                        completeGenerationSubmission(photoUrl, attemptUri, attempt, onCompleted)
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        handleGenerationFailure(error, photoUrl, attemptUri, attempt, onManualServiceRequired)
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    handleGenerationFailure(error, photoUrl, attemptUri, attempt, onManualServiceRequired)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (!isCurrentAttempt(attemptUri, attempt)) return
                // The server may reject the photo content when it is attached; that goes to the
                // audit-failure path, which asks for a new photo, instead of showing a generic
                // error.
                if (error.isPhotoAuditRejected()) {
                    handlePhotoAuditFailure(attemptUri, attempt)
                    return
                }
                logE("第2步照片提交失败：${error.message}", TAG)
                _state.value = _state.value.copy(
                    uploadedImageUrl = null,
                    uploadStatus = AiFamilyImageUploadStatus.Failed,
                    uploadProgress = 0,
                    formSubmitting = false,
                    message = AuthErrorMapper.errorMessage(error, mText(R.string.afb_msg_photo_upload_failed))
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (!isCurrentAttempt(attemptUri, attempt)) return
            logE("第2步照片上传失败：${error.message}", TAG)
            _state.value = _state.value.copy(
                uploadedImageUrl = null,
                uploadStatus = AiFamilyImageUploadStatus.Failed,
                uploadProgress = 0,
                formSubmitting = false,
                message = mText(R.string.afb_msg_photo_upload_failed)
            )
        }
    }

    /**
     * Used only after the photo was accepted, so state keeps the photo as Uploaded at 100 and only
     * submission stops. Audit rejections still go to the audit path.
     */
    private fun handleGenerationFailure(
        error: Throwable,
        photoUrl: String,
        localUri: String,
        attempt: Long,
        onManualServiceRequired: () -> Unit
    ) {
        if (!isCurrentAttempt(localUri, attempt)) return
        if (error.isPhotoAuditRejected()) {
            handlePhotoAuditFailure(localUri, attempt)
            return
        }
        val errorCode = AuthErrorMapper.errorCode(error)
        _state.value = _state.value.copy(
            uploadedImageUrl = photoUrl,
            uploadStatus = AiFamilyImageUploadStatus.Uploaded,
            uploadProgress = 100,
            formSubmitting = false,
            message = if (errorCode == "42201") {
                null
            } else {
                AuthErrorMapper.errorMessage(error, mText(R.string.afb_msg_generate_failed))
            }
        )
        // The callback runs after the state update, so the screen already sees formSubmitting false
        // when it reacts.
        if (errorCode == "42201") {
            onManualServiceRequired()
        }
    }

    /**
     * Drops every trace of the rejected photo (stored URL, ready flag, uploaded URL) so the next
     * submit needs a new upload, and raises the flag the screen uses to ask for another photo.
     */
    private fun handlePhotoAuditFailure(localUri: String, attempt: Long) {
        if (!isCurrentAttempt(localUri, attempt)) return
        logE("照片审核未通过，等待用户重新选择照片", TAG)
        AiFamilyCreationStore.clearSubmittedPhotoUrl()
        AiFamilyCreationStore.saveAvatarReady(false)
        _state.value = _state.value.copy(
            uploadedImageUrl = null,
            uploadStatus = AiFamilyImageUploadStatus.Failed,
            uploadProgress = 0,
            formSubmitting = false,
            avatarReady = false,
            message = null,
            photoAuditRejected = true
        )
    }

    /**
     * Generation was just requested, so the start time is recorded and the avatar is marked not
     * ready until a later status check says so. The caller receives the photo URL.
     */
    private fun completeGenerationSubmission(
        photoUrl: String,
        localUri: String,
        attempt: Long,
        onCompleted: (String) -> Unit
    ) {
        if (!isCurrentAttempt(localUri, attempt)) return
        AiFamilyCreationStore.saveSubmittedPhotoUrl(photoUrl)
        AiFamilyCreationStore.saveGenerateStartedAt()
        AiFamilyCreationStore.saveAvatarReady(false)
        _state.value = _state.value.copy(
            uploadedImageUrl = photoUrl,
            uploadStatus = AiFamilyImageUploadStatus.Uploaded,
            uploadProgress = 100,
            formSubmitting = false,
            avatarReady = false
        )
        onCompleted(photoUrl)
    }

    /**
     * Unlike generation submission, the callback receives the video URL from the status response,
     * which is empty when the server returned none.
     */
    private fun completeStatusCheck(
        photoUrl: String,
        videoUrl: String,
        avatarReady: Boolean,
        localUri: String,
        attempt: Long,
        onCompleted: (String) -> Unit
    ) {
        if (!isCurrentAttempt(localUri, attempt)) return
        AiFamilyCreationStore.saveSubmittedPhotoUrl(photoUrl)
        AiFamilyCreationStore.saveAvatarReady(avatarReady)
        _state.value = _state.value.copy(
            uploadedImageUrl = photoUrl,
            uploadStatus = AiFamilyImageUploadStatus.Uploaded,
            uploadProgress = 100,
            formSubmitting = false,
            avatarReady = avatarReady
        )
        onCompleted(videoUrl)
    }

    /**
     * Both must match: the counter catches newer submissions or picks, and the URI comparison
     * catches a selection change that did not go through selectImage.
     */
    private fun isCurrentAttempt(localUri: String, attempt: Long): Boolean {
        return attempt == uploadAttempt && _state.value.selectedImageUri == localUri
    }

    /**
     * Resolves a string resource through the application context, since this ViewModel has no
     * Activity context.
     */
    private fun mText(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * TAG labels every log line written by this class.
     */
    private companion object {
        const val TAG = "AiFamilyAppearance"
    }
}
