/*
 * Builds the composable screens that the navigation graph shows for the AI family avatar page, the
 * login page and the in-app WebView pages. Each entry reads its route arguments from the back
 * stack entry and hands navigation callbacks to the screen. The avatar entry also runs a WeChat
 * share: tapping share records the current event version as a baseline and starts the share. A
 * later event with a higher version ends the run. If that share succeeded, the page closes only
 * while its lifecycle is RESUMED.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvents
import com.brinobex.elderly.general.ui.aifamily.logic.loadAiFamilyShareIdentity
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAvatarRoute
import com.brinobex.elderly.general.ui.common.WebViewScreen
import com.brinobex.elderly.general.ui.home.LoginWelcomeCoordinator
import com.brinobex.elderly.general.ui.login.LoginRoute
import kotlinx.coroutines.launch

/**
 * Renders the avatar page and coordinates its share state. The shareRunning, shareVersion and
 * shareReady flags are kept with rememberSaveable, so a share that is in progress survives
 * recreation of the composition.
 */
@Composable
private fun AnimatedContentScope.aiFamilyAvatarEntry(
    controller: NavHostController,
    entry: NavBackStackEntry,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    val scope = rememberCoroutineScope()
    var shareRunning by rememberSaveable { mutableStateOf(false) }
    var shareVersion by rememberSaveable { mutableLongStateOf(0L) }
    var shareReady by rememberSaveable { mutableStateOf(false) }
    val shareEvent by WeChatAiFamilyShareEvents.event.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Runs again each time the shared event flow emits a different value.
    LaunchedEffect(shareEvent) {
        val event = shareEvent ?: return@LaunchedEffect
        // 仅处理分享进行中收到的新回调，避免旧事件穿透。
        if (event.version <= shareVersion || !shareRunning) return@LaunchedEffect
        // Storing the handled version means a re-delivered event with the same version fails the
        // check above.
        shareVersion = event.version
        shareRunning = false
        // A failed share only re-enables the button. It does not close the page.
        shareReady = event.success
    }

    // The close runs only if the lifecycle is RESUMED when this effect starts. The effect restarts
    // only when shareReady or the lifecycle owner changes.
    LaunchedEffect(shareReady, lifecycleOwner) {
        if (shareReady && lifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
            shareReady = false
            onClose()
        }
    }

    // A missing videoUrl argument becomes an empty string.
    val videoUrl = entry.arguments?.getString("videoUrl").orEmpty()
    AiFamilyAvatarRoute(
        videoUrl = videoUrl,
        onBackClick = { controller.popBackStack() },
        onClose = onClose,
        onPreviousStep = {
            controller.popBackStack("ai_family_appearance/{relation}", inclusive = false)
        },
        onContactCustomerService = openCustomerService,
        onShareClick = {
            if (!shareRunning) {
                val identity = loadAiFamilyShareIdentity()
                if (identity == null) {
                    ToastUtils.showShort(R.string.afb_msg_share_identity_missing)
                } else {
                    // Sets the baseline. For example, if the last event has version 3, only
                    // version 4 or higher can end this share. With no prior event, the baseline is
                    // 0.
                    shareVersion = WeChatAiFamilyShareEvents.event.value?.version ?: 0L
                    shareRunning = true
                    scope.launch {
                        // The lambda clears shareRunning, which re-enables sharing whenever
                        // runAiFamilyShare invokes it.
                        runAiFamilyShare(context, identity) { shareRunning = false }
                    }
                }
            }
        },
        shareEnabled = !shareRunning,
    )
}
