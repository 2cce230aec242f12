/*
 * Keeps one shared composable that shows the photo-audit-failed dialog with both callbacks set to
 * no-ops.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.runtime.Composable

@Suppress("unused", "UNUSED_PARAMETER", "UnusedVariable", "ObjectPropertyName")
internal object ComposableSingletonsAiFamilyPhotoAuditFailedDialog {
  @JvmField
  val photoAuditFailedDialogPreview: @Composable () -> Unit = {
    AiFamilyPhotoAuditFailedDialog({}, {})
  }
}
