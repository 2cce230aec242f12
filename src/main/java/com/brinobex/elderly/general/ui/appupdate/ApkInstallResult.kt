/*
 * Outcomes of ApkInstallHelper.install, where only Started means the installer was launched.
 */
package com.brinobex.elderly.general.ui.appupdate

internal enum class ApkInstallResult {
    Started,
    NeedInstallPermission,
    FileMissing,
    Failed
}
