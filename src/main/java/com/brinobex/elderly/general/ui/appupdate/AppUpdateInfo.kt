/*
 * Describes one available app version as the update check returns it: the latest version name and
 * code, the download address, and what decides whether the update is forced. Built by
 * toAppUpdateInfo from the version-check reply and read by AppUpdatePolicy and the update dialog.
 */
package com.brinobex.elderly.general.ui.appupdate

/**
 * 升级信息。
 *
 * forceLevel 大于 0 或当前版本低于 minSupportedVersionCode 时为强制更新（见 AppUpdatePolicy）。
 */
data class AppUpdateInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val apkUrl: String,
    val minSupportedVersionCode: Int = 0,
    val forceLevel: Int = 0,
    val updateTitle: String? = null,
    val updateContent: String? = null,
    val packageSize: Long? = null,
) {
    /** 服务端是否要求强制更新。 */
    val forceUpdate: Boolean
        get() = forceLevel > 0
}
