/*
 * Holds everything the update dialog renders plus its single button action, and
 * AppUpdateDialogLayout picks the dialog's heights from it.
 */
package com.brinobex.elderly.general.ui.appupdate

import androidx.annotation.DrawableRes

internal data class AppUpdateDialogState(
    val info: AppUpdateInfo,
    val forceUpdate: Boolean,
    val progress: Int?,
    val errorMessage: String? = null,
    val buttonText: String,
    val buttonEnabled: Boolean,
    @DrawableRes val buttonIconRes: Int? = null,
    val onButtonClick: () -> Unit
) {
    val displayContent: String
        get() = errorMessage ?: info.updateContent.orEmpty()

    /**
     * An error message, even a blank one, is never treated as empty content, so error states keep
     * the full layout.
     */
    val isEmptyContent: Boolean
        get() = errorMessage == null && displayContent.isBlank()
}
