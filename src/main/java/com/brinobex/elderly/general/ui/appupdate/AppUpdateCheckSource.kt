/*
 * Tells which entry point started an update check: automatic from home, or manual from settings.
 */
package com.brinobex.elderly.general.ui.appupdate

enum class AppUpdateCheckSource {
    HomeAuto,
    SettingsManual
}
