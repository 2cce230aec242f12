/*
 * Installs a downloaded APK by handing it to the system installer through an ACTION_VIEW intent,
 * and reports the outcome as an ApkInstallResult instead of throwing. install first checks the
 * file and then the unknown-sources permission through ApkInstallCompatibility. Only when both
 * pass does it build a content or file URI and start the installer. When the permission is missing
 * it opens the settings screen and returns, so the caller must call install again after the user
 * grants it.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal object ApkInstallHelper {

    fun install(context: Context, apkFile: File): ApkInstallResult {
        // Checked first so that a deleted download never opens settings or the installer.
        if (!apkFile.exists()) return ApkInstallResult.FileMissing

        val canRequestPackageInstalls = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            // Below O there is no per-app install permission, so true makes
            // shouldRequestUnknownSourcesPermission return false.
            true
        }

        if (
            ApkInstallCompatibility.shouldRequestUnknownSourcesPermission(
                sdkInt = Build.VERSION.SDK_INT,
                canRequestPackageInstalls = canRequestPackageInstalls
            )
        ) {
            openInstallPermissionSettings(context)
            return ApkInstallResult.NeedInstallPermission
        }

        val useFileProvider = ApkInstallCompatibility.shouldUseFileProvider(Build.VERSION.SDK_INT)
        val apkUri = createApkUri(
            context = context,
            apkFile = apkFile,
            useFileProvider = useFileProvider
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            if (useFileProvider) {
                // The installer needs this grant to read the FileProvider content URI, and only
                // that branch adds it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Required because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Any exception from startActivity, such as no activity able to handle the intent, becomes
        // Failed.
        return runCatching { context.startActivity(installIntent) }
            .fold(
                onSuccess = { ApkInstallResult.Started },
                onFailure = { ApkInstallResult.Failed }
            )
    }

    private fun createApkUri(context: Context, apkFile: File, useFileProvider: Boolean): Uri {
        return if (useFileProvider) {
            FileProvider.getUriForFile(
                context,
                "com.brinobex.elderly.general.fileprovider",
                apkFile
            )
        } else {
            Uri.fromFile(apkFile)
        }
    }

    private fun openInstallPermissionSettings(context: Context) {
        val packageSpecificIntent = newTaskIntent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
        val launched = runCatching { context.startActivity(packageSpecificIntent) }.isSuccess
        if (!launched) {
            // Fall back to the general security settings screen
            runCatching { context.startActivity(newTaskIntent(Settings.ACTION_SECURITY_SETTINGS)) }
        }
    }

    private fun newTaskIntent(action: String, data: Uri? = null): Intent {
        return Intent(action, data).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
}
