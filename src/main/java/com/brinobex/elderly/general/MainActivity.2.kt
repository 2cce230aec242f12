/*
 * Holds top-level helpers for the main activity. One converts a sign-in response into the check-in
 * success screen model. Another routes a pending push-notification click to the right screen, but
 * only once privacy consent, login and the current back stack allow it. The rest decide status bar
 * icon colour and whether TTS should stop when the route changes. The push guards return before
 * the pending target is taken from PushClickBridge, so calls made on or just after the login
 * screen leave it untouched.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController
import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.api.MatchDetailData
import com.brinobex.elderly.general.api.MatchSignInData
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.push.PushClickBridge
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.ui.messages.createMessageDetailRoute
import com.brinobex.elderly.general.ui.scan.CheckInSuccessData

private const val TAG = "JPush"

/**
 * Every text field is trimmed and replaced by a placeholder when blank. The team name tries
 * fallbackTeamName before "--", so a teamName of "  " with a fallback of " A " gives "A".
 */
internal fun MatchSignInData.toCheckInSuccessData(
    detail: MatchDetailData?,
    fallbackTeamName: String?
): CheckInSuccessData {
    return CheckInSuccessData(
        eventName = matchName.orEmpty().trim().ifBlank { "赛事签到" },
        checkInStatus = "已签到",
        eventStatus = detail?.status.toMatchStatusText(),
        checkInTime = signedAt.orEmpty().trim().ifBlank { "--" },
        teamName = teamName.orEmpty().trim().ifBlank {
            fallbackTeamName?.trim().orEmpty().ifBlank { "--" }
        },
        syncMessage = "签到记录已同步给队长"
    )
}

/**
 * Null or any code outside 0..3 shows "--".
 */
private fun Int?.toMatchStatusText(): String {
    return when (this) {
        1 -> "进行中"
        2 -> "已下线"
        3 -> "已结束"
        0 -> "草稿"
        else -> "--"
    }
}

internal fun consumePendingPushTarget(
    navController: NavHostController,
    onAiFamilyGenerateFailed: () -> Unit = {}
) {
    if (!PrivacyConsentManager.hasConsent() || !AppConfig.isLogin) {
        return
    }
    // A graph with no current destination yet skips handling entirely.
    val currentRoute = navController.currentDestination?.route ?: return
    if (currentRoute == "login") {
        return
    }
    // Being one step past login means the user just signed in, and handling waits for a later
    // call.
    val previousRoute = navController.previousBackStackEntry?.destination?.route
    if (previousRoute == "login") {
        return
    }

    val target = PushClickBridge.consumePendingTarget() ?: return
    if (target.page == "reminder") {
        // A reminder target without a reminderId ends here without any navigation.
        target.reminderId?.let { reminderId ->
            ReminderManager.openFromNotification(navController.context, reminderId)
        }
        return
    }
    if (target.page == "ai_family_generate") {
        // Status 3 lands on home and fires the callback. Any other status, including null, opens
        // the ai_family list.
        if (shouldOpenHomeForAiFamilyGeneratePush(target.familyGenerate?.status)) {
            navigateHomeForPush(navController)
            onAiFamilyGenerateFailed()
        } else {
            navigateAiFamilyListForPush(navController)
        }
        return
    }
    val route = if (target.page == "message_detail") {
        // A message_detail target without a messageId returns here without navigating.
        target.messageId?.let { createMessageDetailRoute(it) } ?: return
    } else {
        "message_list?filter=all"
    }
    runCatching {
        // The list is pushed beneath the detail so back from a detail screen returns to the
        // message list.
        if (route != "message_list?filter=all") {
            navController.navigate("message_list?filter=all") {
                launchSingleTop = true
            }
        }
        navController.navigate(route) {
            launchSingleTop = true
        }
        // Written after navigate so it lands on the newly shown entry, telling that screen which
        // push type brought it there.
        navController.currentBackStackEntry?.savedStateHandle?.set(
            "umeng_push_arrival_target",
            if (route == "message_list?filter=all") "message_list" else "message_detail"
        )
    }.onFailure { e ->
        logE("推送点击跳转失败：route=$route，${e.message}", TAG)
    }
}

private fun navigateAiFamilyListForPush(navController: NavHostController) {
    // An existing ai_family entry is reused by popping back to it. A fresh navigate clears
    // everything above the start destination.
    if (navController.currentDestination?.route == "ai_family") {
        return
    }
    if (navController.popBackStack("ai_family", false)) {
        return
    }
    navController.navigate("ai_family") {
        popUpTo(navController.graph.startDestinationId) {
            inclusive = false
        }
        launchSingleTop = true
    }
}

internal fun shouldOpenHomeForAiFamilyGeneratePush(status: Int?): Boolean {
    return status == 3
}

private fun navigateHomeForPush(navController: NavHostController) {
    // Popping to an existing home entry is tried first, so the back stack holds no second home.
    if (navController.popBackStack("home", false)) {
        return
    }
    navController.navigate("home") {
        popUpTo(navController.graph.startDestinationId) {
            inclusive = false
        }
        launchSingleTop = true
    }
}

internal fun shouldUseDarkStatusBarIcons(currentRoute: String?): Boolean {
    // Routes are matched as raw pattern strings, for example "activity_detail/{activityId}", not
    // filled-in paths.
    return currentRoute in DarkStatusBarIconRoutes
}

internal fun shouldStopTtsForRouteChange(previousRoute: String?, currentRoute: String?): Boolean {
    // A null on either side, as at the first destination, never stops TTS.
    return previousRoute != null && currentRoute != null && previousRoute != currentRoute
}

private val DarkStatusBarIconRoutes = setOf(
    "ai_family",
    "voice_call",
    "event_center_v2",
    "activity_detail/{activityId}",
    "activity_register/{activityId}",
    "activity_records",
    "health",
    "health?scrollToConsult={scrollToConsult}",
    "health_report_analysis",
    "health_report_upload",
    "health_report_analysis_progress?reportId={reportId}",
    "health_report_analysis_detail?reportId={reportId}"
)
