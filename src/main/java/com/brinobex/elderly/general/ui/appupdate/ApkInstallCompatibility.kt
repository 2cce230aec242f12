/*
 * Plain SDK-level checks that take sdkInt as a parameter: the permission prompt applies from
 * Android O, and FileProvider URIs apply from N.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.os.Build

object ApkInstallCompatibility {

    fun shouldRequestUnknownSourcesPermission(
        sdkInt: Int,
        canRequestPackageInstalls: Boolean
    ): Boolean {
        return sdkInt >= Build.VERSION_CODES.O && !canRequestPackageInstalls
    }

    fun shouldUseFileProvider(sdkInt: Int): Boolean {
        return sdkInt >= Build.VERSION_CODES.N
    }
}
