/*
 * Pure helpers for the appearance step: picking an image resets upload state, URI schemes choose
 * the submit mode, and status responses and error chains are classified.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import com.brinobex.elderly.general.api.ApiResponseException
import com.brinobex.elderly.general.api.ElderV7FamilyGenerateStatusResponse

import java.util.LinkedHashSet
import java.util.Locale

/**
 * Returns null for anything but a content or file URI. Otherwise it clears all upload, readiness
 * and message fields.
 */
internal fun AiFamilyAppearanceState.selectImage(uri: String): AiFamilyAppearanceState? =
    if (!isLocalUploadUri(uri)) {
      null
    } else {
      copy(
          selectedImageUri = uri,
          uploadedImageUrl = null,
          uploadStatus = AiFamilyImageUploadStatus.None,
          uploadProgress = 0,
          formSubmitting = false,
          avatarReady = false,
          message = null,
          photoAuditRejected = false,
      )
    }

internal val AiFamilyAppearanceState.submitMode: AiFamilyAppearanceSubmitMode
  get() =
      when {
        // Checked in order, so an uploaded http(s) URL wins over avatarReady, which wins over a
        // local pick.
        isHttpUrl(uploadedImageUrl) -> AiFamilyAppearanceSubmitMode.CheckGenerationStatus
        avatarReady -> AiFamilyAppearanceSubmitMode.DirectNext
        isLocalUploadUri(selectedImageUri) -> AiFamilyAppearanceSubmitMode.UploadPhoto
        else -> AiFamilyAppearanceSubmitMode.MissingPhoto
      }

/**
 * A null photoState becomes null, which isn't in the set, so the retry isn't skipped.
 */
internal fun shouldSkipGenerationRetry(status: ElderV7FamilyGenerateStatusResponse): Boolean =
    status.photoState?.lowercase(Locale.ROOT) in setOf("generating", "succeeded")

internal fun isCurrentPhotoGenerationSucceeded(status: ElderV7FamilyGenerateStatusResponse): Boolean =
    status.photoState.equals("succeeded", ignoreCase = true)

internal fun isHttpUrl(uri: String?): Boolean {
  val scheme = uriScheme(uri) ?: return false
  return scheme == "http" || scheme == "https"
}

internal fun isLocalUploadUri(uri: String?): Boolean {
  val scheme = uriScheme(uri) ?: return false
  return scheme == "content" || scheme == "file"
}

private fun uriScheme(uri: String?): String? {
  if (uri == null) {
    return null
  }
  val separator = uri.indexOf(':')
  if (separator <= 0) {
    return null
  }
  return uri.substring(startIndex = 0, endIndex = separator).lowercase(Locale.ROOT)
}

internal fun Throwable.isPhotoAuditRejected(): Boolean {
  // Stops at the first cause already seen, so cyclic cause chains end.
  val visited = LinkedHashSet<Throwable>()
  // Walks the cause chain from this throwable. It is true when any link is an ApiResponseException
  // with auditStatus 2.
  return generateSequence(/* seed = */ this) { throwable -> throwable.cause }
      .takeWhile { throwable -> visited.add(throwable) }
      .any { throwable ->
        throwable is ApiResponseException && throwable.auditStatus == 2
      }
}
