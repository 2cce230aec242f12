/*
 * Gives the reason an update check did or did not lead to a dialog.
 */
package com.brinobex.elderly.general.ui.appupdate

enum class AppUpdateDecisionReason {
    NoUpdate,
    UpdateAvailable,
    ForceUpdate,
    HomeAlreadyShownToday,
    InvalidUpdateInfo
}
