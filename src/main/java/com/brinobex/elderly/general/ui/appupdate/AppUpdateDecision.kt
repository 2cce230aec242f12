/*
 * Result of an update check: whether to show the dialog, whether the update is forced, and why.
 */
package com.brinobex.elderly.general.ui.appupdate

data class AppUpdateDecision(
    val shouldShowDialog: Boolean,
    val forceUpdate: Boolean,
    val reason: AppUpdateDecisionReason
)
