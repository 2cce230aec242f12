/*
 * Decides whether to show an update prompt and whether it is mandatory, using the current version
 * code, the fetched update info, today's date string and the last home-dialog date. evaluate
 * checks in a fixed order: missing info, no newer version, blank download URL, forced update, then
 * the once-per-day home limit. It returns the first decision that matches. It reads no storage and
 * records nothing, so the dates come entirely from the caller.
 */
package com.brinobex.elderly.general.ui.appupdate

/**
 * 更新判断策略（纯函数）：只负责“给定条件下应该弹什么”。
 */
object AppUpdatePolicy {

    fun evaluate(
        currentVersionCode: Int,
        updateInfo: AppUpdateInfo?,
        todayDate: String,
        lastHomeDialogDate: String?,
        source: AppUpdateCheckSource
    ): AppUpdateDecision {
        if (updateInfo == null) {
            return AppUpdateDecision(
                false,
                false,
                AppUpdateDecisionReason.InvalidUpdateInfo
            )
        }

        // Equal codes count as no update, so a current version of 12 against a latest of 12 stops
        // here.
        val noUpdate = currentVersionCode >= updateInfo.latestVersionCode
        if (noUpdate) {
            return AppUpdateDecision(
                false,
                false,
                AppUpdateDecisionReason.NoUpdate
            )
        }

        // The URL is only checked once a newer version exists, so a blank URL with no newer
        // version still reports NoUpdate.
        if (updateInfo.apkUrl.isBlank()) {
            return AppUpdateDecision(
                false,
                false,
                AppUpdateDecisionReason.InvalidUpdateInfo
            )
        }

        // Either the server flag or being below the minimum supported code forces the update. For
        // example, current 10 with minimum 11 is forced even when forceUpdate is false. Forced
        // prompts return before the daily check, so they are never suppressed.
        val forceUpdate = updateInfo.forceUpdate ||
            currentVersionCode < updateInfo.minSupportedVersionCode
        if (forceUpdate) {
            return AppUpdateDecision(
                true,
                true,
                AppUpdateDecisionReason.ForceUpdate
            )
        }

        val skipHomeDialog = shouldSkipHomeAutoDialog(
            todayDate = todayDate,
            lastHomeDialogDate = lastHomeDialogDate,
            source = source
        )
        if (skipHomeDialog) {
            return AppUpdateDecision(
                false,
                false,
                AppUpdateDecisionReason.HomeAlreadyShownToday
            )
        }

        return AppUpdateDecision(
            true,
            false,
            AppUpdateDecisionReason.UpdateAvailable
        )
    }

    /**
     * Home 自动检查策略：它允许发起请求，但每天只允许触发一次更新弹窗。
     */
    fun shouldSkipHomeAutoDialog(
        todayDate: String,
        lastHomeDialogDate: String?,
        source: AppUpdateCheckSource
    ): Boolean {
        // Only HomeAuto is limited. Any other source, or a null stored date, never matches today.
        return source == AppUpdateCheckSource.HomeAuto &&
            lastHomeDialogDate == todayDate
    }

    /**
     * Home 自动检查策略：是否应该跳过后端 check 请求。
     * 当前选择为“仍然发起 check，但弹窗做每日合并提醒”。
     */
    fun shouldSkipHomeAutoRequest(
        todayDate: String,
        lastHomeDialogDate: String?,
        source: AppUpdateCheckSource
    ): Boolean = false
}
