/*
 * Opens the phone dialer or AMap route planning for a health station. Each entry point shows a
 * toast instead of launching when the number is blank or AMap is absent. Both launch through
 * startActivitySafely, which also turns launch failures into a toast.
 */
package com.brinobex.elderly.general.ui.health

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.blankj.utilcode.util.ToastUtils

private const val PACKAGE_AMAP = "com.autonavi.minimap"

fun dialHealthStationPhone(context: Context, phone: String) {
    val pureNumber = phone.trim()
    if (pureNumber.isBlank()) {
        ToastUtils.showShort("暂无联系电话")
        return
    }
    // ACTION_DIAL only fills in the dialer without placing the call, and encoding keeps characters
    // such as # or spaces from breaking the tel URI.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(pureNumber)}"))
    startActivitySafely(context, intent, "无法打开拨号界面")
}

/** 高德地图路线规划：有坐标时按坐标导航，否则按地址（地址为空时用名称）导航。 */
fun navigateToHealthStation(context: Context, station: HealthStation) {
    val packageManager = context.packageManager
    if (!packageManager.isInstalled(PACKAGE_AMAP)) {
        ToastUtils.showShort("未安装高德地图应用")
        return
    }

    val destinationName = station.name.trim()
    // Coordinates are used only when both are set, so a latitude without a longitude falls back to
    // the address query, or to the name if the address is blank.
    val amapQuery = if (station.latitude != null && station.longitude != null) {
        "dlat=${station.latitude}&dlon=${station.longitude}&dname=${Uri.encode(destinationName)}"
    } else {
        val encodedAddress = station.address.trim().ifEmpty { destinationName }
        "dname=${Uri.encode(encodedAddress)}"
    }
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("amapuri://route/plan/?$amapQuery&dev=0&t=2")
    ).apply {
        // Pinning the package keeps the amapuri link from resolving to another app.
        setPackage(PACKAGE_AMAP)
    }
    startActivitySafely(context, intent, "无法打开高德地图导航")
}

private fun startActivitySafely(context: Context, intent: Intent, failureMessage: String) {
    // The flag lets this start an activity from a non-Activity context such as the application.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        ToastUtils.showShort(failureMessage)
    } catch (_: SecurityException) {
        ToastUtils.showShort(failureMessage)
    }
}

private fun PackageManager.isInstalled(packageName: String): Boolean {
    // Any lookup failure counts as not installed.
    return runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            getApplicationInfo(packageName, 0)
        }
    }.isSuccess
}
