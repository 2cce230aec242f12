/*
 * Provides the composable bodies for navigation graph destinations. Each body connects a screen
 * route's callbacks to NavHostController actions, such as popping back or navigating to a route
 * built by AppRoutes. The channel code binding and scanner screens exchange a scan result through
 * the savedStateHandle of the previous back stack entry, under the key "channel_code_scan_result".
 * The time record screen passes a key from TimeRecordDetailStore.put to its detail routes instead
 * of the item. A plain helper guards a remote config refresh behind two MutableState flags.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cn.velravel.common.kt.logD
import com.brinobex.elderly.general.ui.channelcode.ChannelCodeRoute
import com.brinobex.elderly.general.ui.channelcode.ChannelCodeScanRoute
import com.brinobex.elderly.general.ui.events.AlbumDetailRoute
import com.brinobex.elderly.general.ui.events.MomentsRoute
import com.brinobex.elderly.general.ui.profile.ProfileInfoRoute
import com.brinobex.elderly.general.ui.settings.ComplaintRoute
import com.brinobex.elderly.general.ui.settings.CustomerServiceRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordDetailStore
import com.brinobex.elderly.general.ui.timerecord.TimeRecordRoute
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.launch

/**
 * Does something only when the helper checks on initData and isSuccessful both return false. It
 * then cancels TTS playback, passes initData and true to mainNavGraphLambda53_2, and launches
 * remoteConfigUpdate in the given scope.
 */
private fun mainNavGraphLambda53_7_0(scope: kotlinx.coroutines.CoroutineScope, initData: MutableState<Boolean>, isSuccessful: MutableState<Boolean>, navController: androidx.navigation.NavHostController) {
    if (!(mainNavGraphLambda53_1(initData))) {
        if (!(mainNavGraphLambda53_4(isSuccessful))) {
            TTSManager.cancel()
            mainNavGraphLambda53_2(initData, true)
            scope.launch { remoteConfigUpdate(navController, initData) }
        }
    }
}

@Composable
internal fun mainNavGraphLambda54(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    CustomerServiceRoute(onBack = {
        navController.popBackStack()
    })
}

@Composable
internal fun mainNavGraphLambda55(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    ComplaintRoute(onBack = {
        navController.popBackStack()
    })
}

@Composable
internal fun mainNavGraphLambda56(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // An empty default means nothing has been scanned yet. The flow recomposes this screen when
    // the scanner writes a code into this entry's handle.
    val channelCodeScanResult by entry.savedStateHandle
        .getStateFlow("channel_code_scan_result", "")
        .collectAsState()
    // takeIf turns "" into null, so the route sees no code until one arrives. Resetting to ""
    // after consumption keeps a recomposition from applying the same code twice.
    ChannelCodeRoute(
        onBack = { navController.popBackStack() },
        onOpenScan = { navController.navigate("channel_code_scan") },
        onBindSuccess = { navController.popBackStack() },
        scannedCode = channelCodeScanResult.takeIf(String::isNotBlank),
        onScannedCodeConsumed = { entry.savedStateHandle["channel_code_scan_result"] = "" }
    )
}

@Composable
internal fun mainNavGraphLambda57(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    // Example: raw "  AB12 " is trimmed to "AB12" and stored on the previous entry. "   " becomes
    // null, so nothing is written, but the scanner still pops.
    ChannelCodeScanRoute(
        onBack = { navController.popBackStack() },
        // Hands the trimmed scan result back to the previous entry, then closes the scanner.
        onScanSuccess = { rawContent ->
            val normalizedContent = rawContent.trim().takeIf(String::isNotBlank)
            logD("扫码结果回传导航层：raw=$rawContent，normalized=${normalizedContent.orEmpty()}，hasPrevious=${navController.previousBackStackEntry != null}", "ChannelCode")
            normalizedContent?.let { code ->
                navController
                    .previousBackStackEntry
                    ?.savedStateHandle
                    ?.set("channel_code_scan_result", code)
                // Logs whenever a non-blank code exists, even if previousBackStackEntry was null
                // and the ?. chain skipped the write.
                logD("扫码结果已写入 savedStateHandle：$code", "ChannelCode")
            }
            navController.popBackStack()
        }
    )
}

@Composable
internal fun mainNavGraphLambda58(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    // A successful update and back both simply pop to the previous screen.
    ProfileInfoRoute(
        onBack = { navController.popBackStack() },
        onUpdated = { navController.popBackStack() }
    )
}

@Composable
internal fun mainNavGraphLambda59(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // A missing albumId argument becomes "" rather than null.
    AlbumDetailRoute(albumId = entry.arguments?.getString("albumId").orEmpty(), onBack = {
        navController.popBackStack()
    })
}

@Composable
internal fun mainNavGraphLambda60(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    MomentsRoute(
        onBack = { navController.popBackStack() },
        onOpenAlbum = { album -> navController.navigate(AppRoutes.momentAlbum(album.id)) }
    )
}

@Composable
internal fun mainNavGraphLambda61(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, it: androidx.navigation.NavBackStackEntry) {
    // Only the key returned by TimeRecordDetailStore.put goes into the route. The photo route also
    // carries the tapped index as the starting position.
    TimeRecordRoute(
        onBack = { navController.popBackStack() },
        onOpenPhotoDetail = { item, index ->
            navController.navigate(
                AppRoutes.timeRecordImageDetail(
                    entryKey = TimeRecordDetailStore.put(item),
                    startIndex = index
                )
            ) {
                // Keeps a second copy of the same destination off the top of the stack, for
                // example after a double tap. TimeRecordDetailStore.put still runs on each tap.
                launchSingleTop = true
            }
        },
        onOpenVideoDetail = { item ->
            navController.navigate(
                AppRoutes.timeRecordVideoDetail(
                    entryKey = TimeRecordDetailStore.put(item)
                )
            ) {
                // Applies the same single-top rule to the video detail route.
                launchSingleTop = true
            }
        }
    )
}
