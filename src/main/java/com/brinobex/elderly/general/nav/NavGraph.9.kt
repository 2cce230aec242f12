/*
 * Composable screen functions, each reading its arguments from a NavBackStackEntry, passing them
 * to a route composable, and turning that route's callbacks into NavHostController navigations or
 * back-stack pops. The NavArgumentBuilder extensions set the argument types and defaults that
 * these screens later read back by the same keys.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.brinobex.elderly.general.ui.events.ActivityRecordsRoute
import com.brinobex.elderly.general.ui.events.ActivityRegistrationRoute
import com.brinobex.elderly.general.ui.health.HealthManagementRoute
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisScreen
import com.brinobex.elderly.general.ui.messages.MessageDetailRoute
import com.brinobex.elderly.general.ui.messages.MessageListRoute
import com.brinobex.elderly.general.ui.messages.createMessageDetailRoute

@Composable
private fun activityRegisterScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // If the entry has no arguments bundle, nothing is composed. If the bundle exists but lacks
    // the key, Bundle.getInt yields 0, and that value is passed on as the id.
    val activityId = entry.arguments?.getInt("activityId") ?: return
    // Both exits call requestEventCenterRefresh before leaving, so the event center is asked to
    // reload whether the user backs out or registers.
    ActivityRegistrationRoute(
        activityId = activityId,
        onBack = {
            requestEventCenterRefresh(controller)
            controller.popBackStack()
        },
        onRegistrationSuccess = {
            requestEventCenterRefresh(controller)
            // 报名成功后进入活动记录，并移除报名页
            controller.navigate("activity_records") {
                // Popping inclusively up to the registration pattern drops the registration entry
                // and everything above it. Back from activity_records then returns to the page
                // that opened registration.
                popUpTo("activity_register/{activityId}") { inclusive = true }
            }
        }
    )
}

@Composable
private fun activityRecordsScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Back only pops here. The refresh request is issued only when the records route signals it
    // through onRefreshRequired.
    ActivityRecordsRoute(
        onBack = { controller.popBackStack() },
        onOpenDetail = { activityId -> controller.navigate(AppRoutes.activityDetail(activityId)) },
        onRefreshRequired = {
            requestEventCenterRefresh(controller)
        }
    )
}

// ===== 健康管理（进入后控制滚动到健康咨询）=====

// 开关块
private fun NavArgumentBuilder.scrollToConsultArgument() {
    type = NavType.BoolType
    // An absent argument means the health management page opens without scrolling to the
    // consultation section.
    defaultValue = false
}

@Composable
private fun healthManagementScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The false fallback also covers an entry whose arguments bundle is null.
    val scrollToConsult = entry.arguments?.getBoolean("scrollToConsult") ?: false
    HealthManagementRoute(
        onBack = { controller.popBackStack() },
        onOpenReportAnalysis = {
            controller.navigate("health_report_analysis")
        },
        onOpenToolbox = {
            controller.navigate("toolbox")
        },
        onOpenPlan = { title, url ->
            controller.navigate(WebViewRoute.create(title, url)) {
                // launchSingleTop keeps a second copy of the web view destination from stacking
                // when it is already on top.
                launchSingleTop = true
            }
        },
        scrollToConsult = scrollToConsult
    )
}

// 消息列表筛选参数，默认 all
private fun NavArgumentBuilder.filterArgument() {
    type = NavType.StringType
    defaultValue = "all"
}

@Composable
private fun messageListScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // 解析筛选参数
    val filterParam = entry.arguments?.getString("filter")
    // Only the exact string "unread" filters the list. The default "all", any other value, or null
    // all give unreadOnly = false.
    val unreadOnly = filterParam == "unread"

    MessageListRoute(
        unreadOnly = unreadOnly,
        onBack = { controller.popBackStack() },
        onOpenDetail = { id ->
            controller.navigate(createMessageDetailRoute(id))
        }
    )
}

// 消息详情路由参数
private fun NavArgumentBuilder.stringArgument() {
    // No default is set, so the route has to supply the value itself.
    type = NavType.StringType
}

@Composable
private fun messageDetailScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Unlike the registration screen, a missing id does not skip composition. An empty id is
    // passed to MessageDetailRoute instead.
    val id = backStackEntry.arguments?.getString("messageId") ?: ""
    MessageDetailRoute(
        messageId = id,
        onBack = { controller.popBackStack() },
    )
}

// ===== 健康检测报告分析路由 =====

@Composable
private fun healthReportAnalysisScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Upload uses a fixed route, while detail and progress routes are built from the result or
    // report id by helper functions.
    HealthReportAnalysisScreen(
        onBack = { controller.popBackStack() },
        onNavigateToUpload = {
            controller.navigate("health_report_upload")
        },
        onNavigateToDetail = { resultId ->
            controller.navigate(com.brinobex.elderly.general.ui.health.report.createHealthReportAnalysisDetailRoute(resultId))
        },
        onNavigateToProgress = { reportId ->
            controller.navigate(com.brinobex.elderly.general.ui.health.report.createHealthReportAnalysisProgressRoute(reportId))
        }
    )
}
