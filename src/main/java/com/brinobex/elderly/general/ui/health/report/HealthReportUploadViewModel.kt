/*
 * Declares the private tag used for report-upload log output.
 */
package com.brinobex.elderly.general.ui.health.report

private const val HealthReportUploadLogTag = "HealthReportUpload"
