/*
 * Mavericks screen state for report upload: chosen images, source-dialog visibility, submit
 * progress and an optional message.
 */
package com.brinobex.elderly.general.ui.health.report

import com.airbnb.mvrx.MavericksState

data class HealthReportUploadState(
  val images: List<HealthReportUploadImage> = emptyList(),
  val showSourceDialog: Boolean = false,
  val isSubmitting: Boolean = false,
  val message: String? = null,
) : MavericksState
