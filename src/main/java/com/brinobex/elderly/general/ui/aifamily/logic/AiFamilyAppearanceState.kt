/*
 * Immutable snapshot of the appearance step, holding the chosen local image, the upload result and
 * progress, submission and readiness flags, and an audit rejection flag.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

data class AiFamilyAppearanceState(
    val selectedImageUri: String? = null,
    val uploadedImageUrl: String? = null,
    val uploadStatus: AiFamilyImageUploadStatus = AiFamilyImageUploadStatus.None,
    val uploadProgress: Int = 0,
    val formSubmitting: Boolean = false,
    val avatarReady: Boolean = false,
    val message: String? = null,
    val photoAuditRejected: Boolean = false,
) {
  /**
   * True only when an avatar is ready or a non-blank image is chosen, and neither an upload nor a
   * form submission is running.
   */
  val canRequestUpload: Boolean
    get() =
        (avatarReady || !selectedImageUri.isNullOrBlank()) &&
            uploadStatus != AiFamilyImageUploadStatus.Uploading &&
            !formSubmitting
}
