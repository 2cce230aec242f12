/*
 * Opens this app's details page in the phone maker's app store, falling back to a generic
 * market-scheme intent. forDevice picks an entry from the brand or manufacturer, and
 * openAvailableDetails tries that entry first. Each entry carries its URI scheme and one or more
 * store package names, which are tried in order.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * OEM 应用商店详情页跳转配置。
 */
internal enum class AppUpdateStore(
    private val scheme: String,
    private vararg val storePackages: String
) {
    HUAWEI("appmarket", "com.huawei.appmarket"),
    XIAOMI("market", "com.xiaomi.market"),
    OPPO("market", "com.heytap.market", "com.oppo.market"),
    VIVO("vivomarket", "com.bbk.appstore"),
    HONOR("honormarket", "com.hihonor.appmarket");

    fun openDetails(context: Context): Boolean {
        val detailUri = Uri.Builder()
            .scheme(scheme)
            .authority("details")
            .appendQueryParameter("id", context.packageName)
            .build()

        storePackages.forEach { marketPackage ->
            val intent = Intent(Intent.ACTION_VIEW, detailUri)
                .setPackage(marketPackage)
            // Only XIAOMI and VIVO intents get NEW_TASK and CLEAR_TOP added.
            if (this == XIAOMI || this == VIVO) {
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            try {
                context.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
                // Try the next supported market package for this OEM vendor.
            } catch (_: SecurityException) {
                // Try the next supported market package for this OEM vendor.
            }
        }

        return false
    }

    companion object {
        fun forDevice(brand: String, manufacturer: String): AppUpdateStore? {
            // The brand is tried first, and the manufacturer is used only when the brand matches
            // no entry.
            return fromBrand(brand) ?: fromBrand(manufacturer)
        }

        /**
         * A null preferred store, or one whose packages all fail, falls through to an implicit
         * market intent that any installed handler may take. The method returns false only when
         * that also fails.
         */
        fun openAvailableDetails(context: Context, preferredStore: AppUpdateStore?): Boolean {
            if (preferredStore?.openDetails(context) == true) {
                return true
            }

            val marketUri = Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", context.packageName)
                .build()
            return try {
                context.startActivity(Intent(Intent.ACTION_VIEW, marketUri))
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            }
        }

        private fun fromBrand(brand: String): AppUpdateStore? {
            // Input is trimmed and lowercased with Locale.ROOT, so " Redmi " maps to XIAOMI.
            return when (brand.trim().lowercase(Locale.ROOT)) {
                "huawei" -> HUAWEI
                "xiaomi", "redmi" -> XIAOMI
                "oppo" -> OPPO
                "vivo" -> VIVO
                "honor" -> HONOR
                else -> null
            }
        }
    }
}
