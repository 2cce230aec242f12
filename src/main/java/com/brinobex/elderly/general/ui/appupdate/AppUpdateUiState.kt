/*
 * Models each stage of the update flow for the UI: idle, checking, available, downloading,
 * downloaded, installing or failed. Every stage after a check carries the update info and whether
 * the update is forced, so a forced flag survives each transition.
 */
package com.brinobex.elderly.general.ui.appupdate

import java.io.File

/**
 * 应用更新 UI 状态。
 */
sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState

    data object Checking : AppUpdateUiState

    data class Available(
        val info: AppUpdateInfo,
        val forceUpdate: Boolean
    ) : AppUpdateUiState

    data class Downloading(
        val info: AppUpdateInfo,
        val forceUpdate: Boolean,
        val progress: Int
    ) : AppUpdateUiState

    data class Downloaded(
        val info: AppUpdateInfo,
        val forceUpdate: Boolean,
        val apkFile: File
    ) : AppUpdateUiState

    data class Installing(
        val info: AppUpdateInfo,
        val forceUpdate: Boolean,
        val apkFile: File
    ) : AppUpdateUiState

    /**
     * Info is nullable here, so a failure can be reported even when no update info was obtained.
     */
    data class Failed(
        val info: AppUpdateInfo?,
        val forceUpdate: Boolean,
        val message: String
    ) : AppUpdateUiState
}
