/*
 * Converts version-check API data into AppUpdateInfo, reads the force flag from any UI state, and
 * holds the log tag and download-failure text used by AppUpdateManager; the JvmName sets the class
 * name Java callers see.
 */
@file:JvmName("AppUpdateManagerKt")

package com.brinobex.elderly.general.ui.appupdate

import com.brinobex.elderly.general.api.ElderVersionCheckData

/**
 * 把接口返回的版本数据转换为升级信息；版本号无效或下载地址为空时返回 null。
 */
fun ElderVersionCheckData.toAppUpdateInfo(): AppUpdateInfo? {
    val versionCode = insideNumber ?: return null
    val apkUrl = packageUrl?.trim() ?: ""
    // For example, a packageUrl of "  " trims to blank, and an insideNumber of 0 fails the check,
    // so either returns null.
    if (versionCode <= 0 || apkUrl.isBlank()) return null
    // 版本名为空时退回使用内部版本号。
    val versionName = versionNumber?.trim()?.takeIf { it.isNotBlank() } ?: versionCode.toString()
    return AppUpdateInfo(
        latestVersionName = versionName,
        latestVersionCode = versionCode,
        forceLevel = 0,
        updateContent = content?.trim(),
        apkUrl = apkUrl,
        packageSize = packageSize,
    )
}

/**
 * 当前版本对应的无更新升级数据。
 */
internal fun noUpdateAppInfo(): AppUpdateInfo = AppUpdateInfo(
    latestVersionName = "1.0.7",
    latestVersionCode = 107,
    forceLevel = 0,
    apkUrl = "",
)

/** 当前状态是否属于强制更新。 */
internal fun AppUpdateUiState.getForceUpdate(): Boolean = when (this) {
    is AppUpdateUiState.Available -> forceUpdate
    is AppUpdateUiState.Downloading -> forceUpdate
    is AppUpdateUiState.Downloaded -> forceUpdate
    is AppUpdateUiState.Installing -> forceUpdate
    is AppUpdateUiState.Failed -> forceUpdate
    // Checking and Idle carry no update info, so they never count as forced.
    AppUpdateUiState.Checking,
    AppUpdateUiState.Idle -> false
}

internal const val AppUpdateLogTag = "AppUpdate"
internal const val AppUpdateDownloadFailedMessage = "下载失败，请检查网络后重试"
