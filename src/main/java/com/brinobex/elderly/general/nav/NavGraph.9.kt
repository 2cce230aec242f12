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
