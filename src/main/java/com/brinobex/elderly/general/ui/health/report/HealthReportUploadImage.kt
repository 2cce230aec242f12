/*
 * One picked image: local uri, upload status, remote url once uploaded, and attempt id.
 */
package com.brinobex.elderly.general.ui.health.report

data class HealthReportUploadImage(
    val uri: String,
    val status: HealthReportUploadStatus = HealthReportUploadStatus.PENDING,
    val remoteUrl: String? = null,
    val uploadAttemptId: Long = 0L
)
