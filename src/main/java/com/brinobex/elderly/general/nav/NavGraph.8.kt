/*
 * Connects the app's navigation graph to its screens, using argument-type setters and composable
 * bodies for each destination. Each body reads its arguments from the back stack entry. It passes
 * them to a screen route, together with callbacks that either pop the back stack or navigate to a
 * route from AppRoutes. The time-record screens look up their item in TimeRecordDetailStore using
 * a string key. The event screens take integer ids. The event center also watches a flag in its
 * entry's saved state, so that another screen can ask it to refresh after a registration.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.brinobex.elderly.general.ui.events.ActivityDetailRoute
import com.brinobex.elderly.general.ui.events.EventCenterV2Route
import com.brinobex.elderly.general.ui.events.MatchDetailRoute
import com.brinobex.elderly.general.ui.events.TeamScoreRankingRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordDetailStore
import com.brinobex.elderly.general.ui.timerecord.TimeRecordImageDetailRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordVideoDetailRoute

// The main navigation graph's argument setters and composable destination builders.
private fun androidx.navigation.NavArgumentBuilder.setStringArgument() {
    type = NavType.StringType
}

@Composable
private fun timeRecordVideoDetailContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The item is fetched by key from TimeRecordDetailStore, so if the arguments bundle is
    // missing, get receives null instead of a key.
    TimeRecordVideoDetailRoute(
        TimeRecordDetailStore.get(entry.arguments?.getString("time_record_item_key")),
        { controller.popBackStack() },
    )
}

// Image index argument; falls back to the first image.
private fun androidx.navigation.NavArgumentBuilder.setIntArgumentDefaultZero() {
    type = NavType.IntType
    defaultValue = 0
}

@Composable
private fun timeRecordImageDetailContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The index falls back to 0 even when the whole arguments bundle is null, which matches the
    // argument's declared default.
    TimeRecordImageDetailRoute(
        TimeRecordDetailStore.get(entry.arguments?.getString("time_record_item_key")),
        entry.arguments?.getInt("time_record_image_index") ?: 0,
        { controller.popBackStack() },
    )
}

@Composable
private fun eventCenterContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The flag starts as false, and collecting it as state makes the screen recompose when any
    // destination writes true into this entry's saved state handle.
    val refreshAfterRegister by
        entry.savedStateHandle
            .getStateFlow("event_center_refresh_after_register", false)
            .collectAsState()
    EventCenterV2Route(
        { controller.popBackStack() },
        { controller.navigate("moments") },
        { controller.navigate("activity_records") },
        { matchId: Int -> controller.navigate(AppRoutes.teamScoreRanking(matchId)) },
        { matchId: Int -> controller.navigate(AppRoutes.matchDetail(matchId)) },
        { activityId: Int -> controller.navigate(AppRoutes.activityDetail(activityId)) },
        { activityId: Int -> controller.navigate(AppRoutes.activityRegister(activityId)) },
        refreshAfterRegister,
        {
            // Setting the flag back to false once the screen has acted on it keeps the refresh
            // from running again the next time the flow is collected.
            entry.savedStateHandle["event_center_refresh_after_register"] = false
        },
    )
}

/**
 * There is no default here, so Bundle.getInt gives 0 for a missing key.
 */
private fun androidx.navigation.NavArgumentBuilder.setIntArgument() {
    type = NavType.IntType
}

@Composable
private fun teamScoreRankingContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Without an arguments bundle this destination draws nothing.
    val arguments = entry.arguments ?: return
    TeamScoreRankingRoute(
        arguments.getInt("matchId"),
        { controller.popBackStack() },
    )
}

@Composable
private fun matchDetailContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val arguments = entry.arguments ?: return
    MatchDetailRoute(
        arguments.getInt("matchId"),
        { controller.popBackStack() },
    )
}

@Composable
private fun activityDetailContent(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val arguments = entry.arguments ?: return
    // The id is read once and shared by the detail screen and the register navigation, so both
    // always use the same activity.
    val activityId = arguments.getInt("activityId")
    ActivityDetailRoute(
        activityId,
        { controller.popBackStack() },
        { controller.navigate(AppRoutes.activityRegister(activityId)) },
    )
}
