/*
 * Declares the private tag used for report-upload log output.
 */
package com.brinobex.elderly.general.ui.health.report

import android.content.Context
import android.net.Uri
import android.util.Log
import com.airbnb.mvrx.MavericksViewModel
import com.airbnb.mvrx.MavericksViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.upload.AliyunOssUploader
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private const val HealthReportUploadLogTag = "HealthReportUpload"

/*
 * Lets the user pick up to ten photos for a health report, uploads each photo to OSS as soon as it
 * is added, then creates the report from the uploaded URLs. User actions change the Mavericks
 * state through setState. uploadImages gets one upload policy per batch, uploads each image in its
 * own child coroutine and writes each result back by uri and attempt id. activeUploadAttempts and
 * nextUploadAttemptId are plain fields that these paths share, and submitJob guards report
 * creation. While isSubmitting is true, image edits are ignored.
 */
/**
 * 健康报告图片上传 ViewModel
 */
class HealthReportUploadViewModel(
    initialState: HealthReportUploadState,
    private val uploader: AliyunOssUploader,
) : MavericksViewModel<HealthReportUploadState>(initialState) {

    /**
     * Holds the running report-creation coroutine so a second createReport call returns early
     * instead of submitting twice; its finally block clears it.
     */
    private var submitJob: Job? = null
    /**
     * Only grows, so every upload attempt gets a unique id, starting at 1.
     */
    private var nextUploadAttemptId = 0L
    /**
     * Maps a uri to its in-flight attempt id; uploadImages skips any uri present here, so each uri
     * has at most one upload running.
     */
    private val activeUploadAttempts = mutableMapOf<String, Long>()

    fun showSourceDialog() = setState {
        when {
            isSubmitting -> this
            // Ten images is the cap; at ten or more the dialog stays closed and a message is shown
            // instead.
            images.size >= 10 ->
                copy(message = "最多上传10张照片")
            else -> copy(showSourceDialog = true)
        }
    }

    fun hideSourceDialog() = setState { copy(showSourceDialog = false) }

    fun addImages(uris: List<String>) = withState { state ->
        if (state.isSubmitting) return@withState

        val previousUris = state.images.map { image -> image.uri }.toSet()
        setState { addHealthReportImages(uris) }
        // Compares the uris after the state's add step with those before it, so only newly present
        // uris get uploaded. Example: old [a], request [a,b] gives added [b] if b was accepted.
        withState { nextState ->
            val added = nextState.images.map { it.uri }.filterNot { it in previousUris }
            uploadImages(added)
        }
    }

    fun removeImage(uri: String) = withState { state ->
        if (state.isSubmitting) return@withState
        // Dropping the entry lets a re-added uri start a fresh attempt at once; when the old
        // attempt finishes late, its id no longer matches, so it cannot remove the new entry.
        synchronized(activeUploadAttempts) { activeUploadAttempts.remove(uri) }
        setState { removeHealthReportImage(uri) }
    }

    fun moveImage(fromIndex: Int, toIndex: Int) = setState {
        if (isSubmitting) this else moveHealthReportImage(fromIndex, toIndex)
    }

    fun retryImage(uri: String) = withState { state ->
        if (state.isSubmitting || state.images.none { it.uri == uri && it.status == HealthReportUploadStatus.FAILED }) {
            return@withState
        }
        uploadImages(listOf(uri))
    }

    fun createReport(onCreated: (String) -> Unit) {
        // Checked before reading state, so repeated taps during submission do nothing.
        if (submitJob?.isActive == true) return

        withState { state ->
            if (!state.canStartAnalysis) {
                setState { copy(message = "请等待所有图片上传成功") }
                return@withState
            }

            val remoteUrls = state.images
                .mapNotNull { it.remoteUrl?.trim()?.takeIf(String::isNotBlank) }

            setState { copy(isSubmitting = true, message = null) }
            submitJob = viewModelScope.launch {
                var createdReportId: String? = null
                try {
                    // An id that is null or not positive counts as failure.
                    val reportId = ApiService.createHealthReport(remoteUrls).id?.takeIf { it > 0L }
                    if (reportId == null) {
                        setState { copy(message = "创建报告失败：缺少有效报告ID") }
                    } else {
                        createdReportId = reportId.toString()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation propagates; the finally block still clears
                    // isSubmitting.
                    throw e
                } catch (e: Throwable) {
                    // Failures other than cancellation are only reported to the user
                    setState { copy(message = "创建报告失败，请稍后重试") }
                } finally {
                    setState { copy(isSubmitting = false) }
                    submitJob = null
                }
                // Runs after finally, so isSubmitting is already false and submitJob null when the
                // callback fires; only a valid id reaches it.
                createdReportId?.let(onCreated)
            }
        }
    }

    fun consumeMessage() = setState { copy(message = null) }

    private fun uploadImages(uris: List<String>) {
        // Example: active {a:3}, last id 3, uris [a,b,b] gives {b:4}. associateWith keeps input
        // order, and the index pairing below relies on it.
        val attemptsByUri = synchronized(activeUploadAttempts) {
            uris.distinct()
                .filterNot(activeUploadAttempts::containsKey)
                .associateWith { ++nextUploadAttemptId }
                .also(activeUploadAttempts::putAll)
        }

        if (attemptsByUri.isEmpty()) return

        setState {
            attemptsByUri.entries.fold(this) { current, (uri, attemptId) ->
                current.startHealthReportImageUpload(uri, attemptId)
            }
        }

        viewModelScope.launch {
            val uploadPolicy = try {
                // A single policy call requests one URL per attempt.
                ApiService.getHealthReportUploadPolicy(attemptsByUri.size)
            } catch (e: CancellationException) {
                // On cancellation only the attempt entries are released; no status is written.
                attemptsByUri.forEach { (uri, attemptId) -> finishUploadAttempt(uri, attemptId) }
                throw e
            } catch (e: Throwable) {
                Log.e("HealthReportUpload", "获取OSS上传凭证失败", e)
                markUploadFailed(attemptsByUri)
                return@launch
            }

            val remoteUrls = uploadPolicy.urls.map(String::trim).filter(String::isNotBlank)
            // Each attempt needs its own URL; if there are too few, the whole batch is marked
            // failed.
            if (remoteUrls.size < attemptsByUri.size) {
                Log.e(
                    "HealthReportUpload",
                    "OSS上传凭证返回地址不足：需要${attemptsByUri.size}个，实际${remoteUrls.size}个",
                )
                markUploadFailed(attemptsByUri)
                return@launch
            }

            // Waits for all child uploads; each child catches its own errors, so one failed image
            // does not cancel the others.
            coroutineScope {
                attemptsByUri.entries.forEachIndexed { index, (uri, attemptId) ->
                    launch {
                        try {
                            val uploadResult = uploader.upload(
                                Uri.parse(uri),
                                uploadPolicy,
                                remoteUrls[index],
                            )
                            setState {
                                updateHealthReportImageUpload(
                                    uri,
                                    attemptId,
                                    HealthReportUploadStatus.SUCCESS,
                                    uploadResult.url,
                                )
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            Log.e("HealthReportUpload", "体检报告图片上传失败", e)
                            setState {
                                updateHealthReportImageUpload(
                                    uri,
                                    attemptId,
                                    HealthReportUploadStatus.FAILED,
                                )
                            }
                        } finally {
                            // Runs on success, failure and cancellation, so the uri can be
                            // uploaded again later.
                            finishUploadAttempt(uri, attemptId)
                        }
                    }
                }
            }
        }
    }

    private fun markUploadFailed(attemptsByUri: Map<String, Long>) {
        setState {
            attemptsByUri.entries.fold(this) { current, (uri, attemptId) ->
                current.updateHealthReportImageUpload(
                    uri,
                    attemptId,
                    HealthReportUploadStatus.FAILED,
                )
            }
        }
        // Releases the attempts after the state shows FAILED, so retryImage can start new ones.
        attemptsByUri.forEach { (uri, attemptId) -> finishUploadAttempt(uri, attemptId) }
    }

    private fun finishUploadAttempt(uri: String, attemptId: Long) {
        // The id check keeps an older attempt from clearing a newer one for the same uri.
        synchronized(activeUploadAttempts) {
            if (activeUploadAttempts[uri] == attemptId) {
                activeUploadAttempts.remove(uri)
            }
        }
    }

    companion object : MavericksViewModelFactory<HealthReportUploadViewModel, HealthReportUploadState> {
        override fun create(
            viewModelContext: ViewModelContext,
            state: HealthReportUploadState,
        ): HealthReportUploadViewModel {
            val context = viewModelContext.activity.applicationContext
            return HealthReportUploadViewModel(state, AliyunOssUploader(context))
        }
    }
}
