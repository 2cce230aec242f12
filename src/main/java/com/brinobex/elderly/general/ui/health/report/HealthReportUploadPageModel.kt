/*
 * Pure transitions on HealthReportUploadState, each returning a copy. Images are identified by
 * uri; an upload is marked with startHealthReportImageUpload and finished with
 * updateHealthReportImageUpload carrying the same attempt id, so results from older attempts are
 * dropped.
 */
package com.brinobex.elderly.general.ui.health.report

/**
 * False while submitting, with no images, or if any image lacks SUCCESS plus a non-blank remote
 * url.
 */
internal val HealthReportUploadState.canStartAnalysis: Boolean
    get() = !isSubmitting && images.isNotEmpty() && images.all { it.status == HealthReportUploadStatus.SUCCESS && !it.remoteUrl.isNullOrBlank() }

internal fun HealthReportUploadState.addHealthReportImages(uris: List<String>): HealthReportUploadState {
    val existingUris = images.mapTo(mutableSetOf()) { it.uri }
    // Set.add returns false for repeats, so this drops uris already present and duplicates within
    // uris itself.
    val newImages = uris.filter { it.isNotBlank() && existingUris.add(it) }
        .map { HealthReportUploadImage(uri = it) }
    // E.g. 9 images and 3 new uris: one slot, one added, limit message set; otherwise the message
    // is cleared.
    val availableCount = (HealthReportUploadMaxImages - images.size).coerceAtLeast(0)
    return copy(
        images = images + newImages.take(availableCount),
        false,
        message = if (newImages.size > availableCount) HealthReportUploadLimitMessage else null
    )
}

internal fun HealthReportUploadState.removeHealthReportImage(uri: String): HealthReportUploadState =
    copy(
        images = images.filterNot { it.uri == uri }
    )

internal fun HealthReportUploadState.moveHealthReportImage(fromIndex: Int, toIndex: Int): HealthReportUploadState {
    if (fromIndex !in images.indices || toIndex !in images.indices || fromIndex == toIndex) return this
    // Moving 0 to 2 in [A,B,C]: removal gives [B,C], insert gives [B,C,A].
    val updated = images.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
    return copy(images = updated)
}

internal fun HealthReportUploadState.startHealthReportImageUpload(uri: String, attemptId: Long): HealthReportUploadState =
    copy(
        images = images.map {
            if (it.uri == uri) it.copy(status = HealthReportUploadStatus.UPLOADING, remoteUrl = null, uploadAttemptId = attemptId) else it
        }
    )

internal fun HealthReportUploadState.updateHealthReportImageUpload(
    uri: String,
    expectedAttemptId: Long? = null,
    status: HealthReportUploadStatus,
    remoteUrl: String? = null
): HealthReportUploadState = copy(
    images = images.map {
        // Null expectedAttemptId updates regardless of attempt.
        if (it.uri == uri && (expectedAttemptId == null || it.uploadAttemptId == expectedAttemptId)) {
            it.copy(status = status, remoteUrl = remoteUrl)
        } else {
            it
        }
    }
)

internal const val HealthReportUploadMaxImages = 10
internal const val HealthReportUploadLimitMessage = "最多上传10张照片"
