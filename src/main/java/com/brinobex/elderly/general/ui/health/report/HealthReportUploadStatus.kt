/*
 * Lifecycle of one report image upload: waiting, in progress, succeeded or failed.
 */
package com.brinobex.elderly.general.ui.health.report

enum class HealthReportUploadStatus {
  PENDING,
  UPLOADING,
  SUCCESS,
  FAILED,
}
