/*
 * MainActivity hosts the whole Compose UI: a NavHost driven by mainNavGraph, plus app-wide layers
 * for QR and health-device scanning, team-join and match check-in dialogs, and the AI family
 * generation-failure dialog. Screen-local state lives in remembered Compose state inside
 * setContent, and every scan result funnels through handleScanAction into either a team preview or
 * a match sign-in. Lifecycle observers refresh the login token on resume, route back after an AI
 * family share, and tell HomeViewModel when the app is stopped. Activity fields keep at most one
 * token-refresh job and one guide-exit report running at a time.
 */
package com.brinobex.elderly.general

import android.content.Intent
import androidx.activity.ComponentActivity
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.TeamJoinPreviewData
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.nav.NavAnimations
import com.brinobex.elderly.general.nav.StartDestination
import com.brinobex.elderly.general.nav.TrackComposePage
import com.brinobex.elderly.general.nav.aiFamilyCreationReturnsToList
import com.brinobex.elderly.general.nav.isAiFamilyLoginCreation
import com.brinobex.elderly.general.nav.mainNavGraph
import com.brinobex.elderly.general.nav.markLoginHome
import com.brinobex.elderly.general.nav.returnToAiFamilyList
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.push.PushClickBridge
import com.brinobex.elderly.general.reminder.ReminderListActivity
import com.brinobex.elderly.general.reminder.ReminderListContent
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyGenerateFailedDialog
import com.brinobex.elderly.general.ui.debug.DebugMmkvScreen
import com.brinobex.elderly.general.ui.debug.DebugScreen
import com.brinobex.elderly.general.ui.debug.DebugWxMiniProgramScreen
import com.brinobex.elderly.general.ui.home.HomeRoute
import com.brinobex.elderly.general.ui.home.HomeViewModel
import com.brinobex.elderly.general.ui.scan.CheckInSuccessData
import com.brinobex.elderly.general.ui.scan.CheckInSuccessDialog
import com.brinobex.elderly.general.ui.scan.ScanAction
import com.brinobex.elderly.general.ui.scan.ScanQrLauncher
import com.brinobex.elderly.general.ui.scan.TeamJoinPreviewDialog
import com.brinobex.elderly.general.ui.scan.healthdevice.HealthDeviceScanHost
import com.brinobex.elderly.general.ui.scan.healthdevice.HealthDeviceScanViewModel
import com.brinobex.elderly.general.ui.scan.healthdevice.rememberHealthDeviceScanHandler
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import com.brinobex.elderly.general.voice.TTSManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.navigation.NavHostController
import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.api.MatchDetailData
import com.brinobex.elderly.general.api.MatchSignInData
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.ui.messages.createMessageDetailRoute

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    private companion object {
        const val TAG = "MainActivity"
    }

    /**
     * Holds the running token refresh; refreshLoginTokenIfNeeded skips launching while this job is
     * still active, so repeated ON_RESUME events do not start parallel refreshes.
     */
    private var tokenRefreshJob: Job? = null
    /**
     * Holds the running guide-exit report; reportAiFamilyGuideExitIfNeeded is reached both from
     * the route effect and from the nav graph callback, and this job keeps those calls from
     * sending duplicate reports while one is in flight.
     */
    private var aiFamilyGuideExitJob: Job? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent instead of the one that
        // first created the activity.
        setIntent(intent)
        // Forwards the new intent to PushClickBridge; onCreate does the same, so both a cold
        // launch and a reuse of the running activity reach the bridge.
        PushClickBridge.captureLaunchIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushClickBridge.captureLaunchIntent(intent)

        // 启用 Edge to Edge 沉浸式模式
        enableEdgeToEdge()

        // 设置状态栏图标为浅色（适配深色内容页面）
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false  // false = 浅色图标（白色图标）
        }

        setContent {
            ElderlyGeneralTheme {
                val navController = rememberNavController()
                // Remembered so StartDestination.route() is computed once; a recomposition cannot
                // swap the NavHost start destination.
                val startDestination = remember { StartDestination.route() }
                // Reading the back stack as state makes currentRoute recompose on every
                // navigation, which restarts the LaunchedEffects keyed on it and updates
                // allowSystemBackPassthrough.
                val currentBackStackEntry by navController.currentBackStackEntryAsState()
                val currentRoute = currentBackStackEntry?.destination?.route
                TrackComposePage(currentBackStackEntry)

                // 获取生命周期拥有者
                val lifecycleOwner = LocalLifecycleOwner.current
                // Obtained outside the NavHost, so it is scoped to the activity; the same
                // HomeViewModel instance is shared by HomeRoute, the nav graph callbacks and the
                // lifecycle observer.
                val homeViewModel: HomeViewModel = viewModel()
                val healthDeviceViewModel: HealthDeviceScanViewModel = viewModel()
                val coroutineScope = rememberCoroutineScope()
                // Acts as a request counter: each camera permission grant increments it, and
                // ScanQrLauncher and the health-device handler receive the new value as their cue
                // to start a scan.
                var scanRequestCode by remember { mutableStateOf(0) }
                var teamJoinPreviewData by remember { mutableStateOf<TeamJoinPreviewData?>(null) }
                // True from tapping confirm in the team preview until joinTeam returns; it
                // disables repeat confirms and dismissal, and it blocks new scans.
                var isJoinInProgress by remember { mutableStateOf(false) }
                // Guards match sign-in so that only one submission runs at a time.
                var isSigningMatch by remember { mutableStateOf(false) }
                var checkInSuccessData by remember { mutableStateOf<CheckInSuccessData?>(null) }
                val showAiFamilyGenerateFailedState = remember { mutableStateOf(false) }
                var showAiFamilyGenerateFailed by showAiFamilyGenerateFailedState

                // 按队长 ID 加载扫码加入队伍的预览信息
                fun loadTeamJoinPreview(teamLeaderId: Int) {
                    // Launched in the composition scope, so the request is cancelled if setContent
                    // leaves composition; the CancellationException rethrow keeps that
                    // cancellation from being shown as an error toast.
                    coroutineScope.launch {
                        try {
                            val previewData = ApiService.getTeamJoinInfo(teamLeaderId)
                            // A tid of zero or less is replaced with the leader id; for example,
                            // scanning leader 42 and getting tid 0 back gives a preview with tid
                            // 42, so the confirm check tid > 0 passes.
                            teamJoinPreviewData =
                                if (previewData.tid <= 0) previewData.copy(tid = teamLeaderId) else previewData
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A null or blank error message falls back to the generic failure
                            // text.
                            ToastUtils.showShort(e.message?.takeIf { it.isNotBlank() } ?: "获取队伍信息失败")
                        }
                    }
                }

                // Single entry point for scan results from both the nav graph and ScanQrLauncher.
                fun handleScanAction(action: ScanAction) {
                    // Clears any earlier preview first, so an old team dialog does not stay open
                    // while the new scan is handled.
                    teamJoinPreviewData = null
                    when (action) {
                        is ScanAction.TeamJoin -> loadTeamJoinPreview(action.tid)
                        is ScanAction.MatchSignIn -> {
                            // A second sign-in scan while one is pending is dropped, not queued.
                            if (isSigningMatch) return
                            isSigningMatch = true
                            coroutineScope.launch {
                                // 签到接口成功后不再上报失败事件
                                var signInSucceeded = false
                                try {
                                    val signInData = ApiService.submitMatchSignIn(action.payload)
                                    // Set immediately after submitMatchSignIn returns, so any later
                                    // failure still shows a toast but reports no failure event.
                                    signInSucceeded = true
                                    UmengEvents.report(
                                        UmengEvents.Event.MatchCheckinResult,
                                        "result" to "success"
                                    )
                                    // A null or non-positive matchId skips the detail request and
                                    // passes a null detail on to toCheckInSuccessData.
                                    val matchDetail = signInData.matchId
                                        ?.takeIf { it > 0 }
                                        ?.let { matchId ->
                                            try {
                                                ApiService.getMatchDetail(matchId)
                                            } catch (e: CancellationException) {
                                                throw e
                                            } catch (e: Exception) {
                                                logE("赛事详情获取失败：matchId=$matchId，${e.message}", TAG)
                                                null
                                            }
                                        }
                                    // Setting this opens CheckInSuccessDialog and also blocks
                                    // further scans until the dialog is dismissed.
                                    checkInSuccessData =
                                        signInData.toCheckInSuccessData(matchDetail, AppConfig.userInfo?.team)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    if (!signInSucceeded) {
                                        UmengEvents.report(
                                            UmengEvents.Event.MatchCheckinResult,
                                            "result" to "failed"
                                        )
                                    }
                                    ToastUtils.showShort(
                                        e.message?.takeIf { it.isNotBlank() } ?: "赛事签到失败，请重试"
                                    )
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // sign-in lock is always released.
                                    isSigningMatch = false
                                }
                            }
                        }
                    }
                }

                // 相机权限获取后触发扫码
                val onScanSuccess: () -> Unit = {
                    scanRequestCode++
                }
                // The requester invokes onScanSuccess only when the camera permission is granted;
                // onScanClick from the nav graph goes through it, so scans never start without the
                // permission.
                val scanPermissionRequester = PermissionUtils.rememberRequester(
                    permission = AppPermission.ScanCamera,
                    onGranted = onScanSuccess
                )

                // 离开 AI 家人引导页时上报退出
                LaunchedEffect(currentRoute) {
                    // A null route means the graph has no destination yet, so nothing is reported;
                    // any other route than the guide may mean the user left it, and the report
                    // only goes out if a generate-requested role id is stored.
                    if (currentRoute != null && currentRoute != "ai_family_guide") {
                        reportAiFamilyGuideExitIfNeeded()
                    }
                }

                // 页面切换时停止 TTS，避免音频串到别的页面
                DisposableEffect(navController) {
                    // Captured by the listener closure, so it survives across callbacks for as
                    // long as this navController is kept; on the first callback it is null.
                    var previousRoute: String? = null
                    val destinationChangedListener =
                        NavController.OnDestinationChangedListener { _, destination, _ ->
                            val route = destination.route
                            // Compares old and new routes so that speech is cancelled only for
                            // route changes shouldStopTtsForRouteChange accepts.
                            if (shouldStopTtsForRouteChange(previousRoute, route)) {
                                TTSManager.cancel()
                            }
                            previousRoute = route
                        }
                    navController.addOnDestinationChangedListener(destinationChangedListener)
                    onDispose {
                        // Removing the listener on dispose keeps a discarded composition from
                        // holding the navController listener or cancelling TTS later.
                        navController.removeOnDestinationChangedListener(destinationChangedListener)
                    }
                }

                // Keyed on navController, so it runs once per controller; health data loads only
                // when both the stored family id and role id are positive.
                LaunchedEffect(navController) {
                    val initialFamilyId = AppConfig.familyId
                    val initialRoleId = AppConfig.personRoleId
                    if (initialFamilyId > 0 && initialRoleId > 0) {
                        homeViewModel.loadHealthData(familyId = initialFamilyId, roleId = initialRoleId)
                    }
                }

                // AI 家人失败通用弹窗可能在非首页出现；恢复判断仅围绕 ai_family_guide。
                LaunchedEffect(navController, lifecycleOwner, currentRoute) {
                    // The block restarts whenever the route changes and each time the activity
                    // returns to RESUMED, so the guide check reruns at those moments.
                    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        snapshotFlow {
                            // Evaluates to true only when the current route is ai_family_guide and
                            // its back stack entry is at least RESUMED; on any other route takeIf
                            // yields null and the result is false.
                            navController.takeIf { currentRoute == "ai_family_guide" }
                                ?.currentBackStackEntry
                                ?.lifecycle
                                ?.currentState
                                ?.isAtLeast(Lifecycle.State.RESUMED) == true
                        }.collect { isGuideResumed ->
                            if (isGuideResumed && showAiFamilyGenerateFailed) {
                                // Once the guide page is visible again, the global failure dialog
                                // is dropped, since recovery there is left to the guide.
                                showAiFamilyGenerateFailed = false
                            }
                        }
                    }
                }

                LaunchedEffect(homeViewModel) {
                    // 只响应失败事件，交互流程由 ai_family_guide 页面自己处理
                    homeViewModel.aiFamilyGenerateFailedEvent.collect {
                        logI("AI家人生成失败：MainActivity 显示通用弹窗", TAG)
                        showAiFamilyGenerateFailed = true
                    }
                }

                // While resumed: an expired session (401) returns to login, and a tapped push
                // notification opens its target.
                LaunchedEffect(lifecycleOwner, homeViewModel, navController) {
                    AuthSessionLifecycleTask(lifecycleOwner, homeViewModel, navController)(this)
                }
                LaunchedEffect(lifecycleOwner, navController) {
                    PushClickLifecycleTask(lifecycleOwner, navController, showAiFamilyGenerateFailedState)(this)
                }
                // Dark status-bar icons on the light routes, light ones elsewhere.
                LaunchedEffect(currentRoute) {
                    StatusBarIconsEffect(this@MainActivity, currentRoute)(this)
                }

                // 生命周期监听
                DisposableEffect(lifecycleOwner, navController, homeViewModel) {
                    // One observer handles both resume work and background notice; it is
                    // re-registered when any of the three keys changes.
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_RESUME -> {
                                refreshLoginTokenIfNeeded()
                                // A non-null role id means the app is returning from an AI family
                                // share; both branches end with AiFamilyCreationStore.clear(), so
                                // the same return is not handled again on a later resume.
                                val sharedRoleId = AiFamilyCreationStore.consumePostShareHomeRoleId()
                                if (sharedRoleId != null) {
                                    val returnToList = navController.aiFamilyCreationReturnsToList()
                                    logI("AI家人分享返回：roleId=$sharedRoleId，returnToList=$returnToList", TAG)
                                    if (returnToList) {
                                        navController.returnToAiFamilyList()
                                    } else {
                                        // Read before navigate, because the navigate call pops
                                        // ai_family_creation, the entry this check inspects.
                                        val shouldFinishLoginGuide =
                                            navController.isAiFamilyLoginCreation()
                                        // The role is handed to HomeViewModel before navigating,
                                        // so home already has it when it appears.
                                        homeViewModel.showAiFamilyRole(sharedRoleId)
                                        navController.navigate("home") {
                                            // Popping up to the graph clears every entry below the
                                            // new home, so back from home cannot return to the
                                            // creation steps; launchSingleTop keeps an existing
                                            // home entry on top from being duplicated.
                                            popUpTo(navController.graph.id) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                        if (shouldFinishLoginGuide) {
                                            navController.markLoginHome("ai_family_preview_finished")
                                        }
                                    }
                                    AiFamilyCreationStore.clear()
                                }
                            }

                            // ON_STOP fires when the activity is no longer visible, which is the
                            // point HomeViewModel treats as the app going to the background.
                            Lifecycle.Event.ON_STOP -> homeViewModel.onAppBackgrounded()
                            else -> {}
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }


                Box(modifier = Modifier.fillMaxSize()) {
                    // True while a team preview, a join, a sign-in or a check-in dialog is active;
                    // the scan handler and HealthDeviceScanHost use it to refuse new scans and to
                    // hold back the system back gesture.
                    val isGlobalScanBlocked =
                        teamJoinPreviewData != null ||
                            isJoinInProgress ||
                            isSigningMatch ||
                            checkInSuccessData != null

                    // Navigation Host with slide transition animation
                    NavHost(
                        navController = navController,
                        startDestination = startDestination,
                        modifier = Modifier.fillMaxSize(),
                        enterTransition = NavAnimations.slideInFromRight,
                        exitTransition = NavAnimations.slideOutToLeft,
                        popEnterTransition = NavAnimations.slideInFromLeft,
                        popExitTransition = NavAnimations.slideOutToRight
                    ) {
                        // Connects the graph to the activity-level pieces: permission-gated
                        // scanning, shared scan handling, the guide-exit report and the home,
                        // debug and reminder screens; the home screen's back handler moves the
                        // task to the background instead of finishing the activity.
                        mainNavGraph(
                            navController = navController,
                            onShowAiFamilyRole = homeViewModel::showAiFamilyRole,
                            onAiFamilyGuideExit = this@MainActivity::reportAiFamilyGuideExitIfNeeded,
                            onScanClick = { scanPermissionRequester.request() },
                            onScanAction = { action ->
                                handleScanAction(action)
                            },
                            homeContent = { onScanClick, onSettingsClick, onEventsClick, onHealthClick, onNavigate ->
                                BackHandler { moveTaskToBack(true) }
                                HomeRoute(
                                    onDebugClick = { navController.navigate("debug") },
                                    onScanClick = onScanClick,
                                    onSettingsClick = onSettingsClick,
                                    onEventsClick = onEventsClick,
                                    onHealthClick = onHealthClick,
                                    onNavigate = onNavigate,
                                    vm = homeViewModel
                                )
                            },
                            debugContent = {
                                DebugScreen(
                                    onBackClick = { navController.popBackStack() },
                                    onTaskClick = {
                                        val intent = Intent(this@MainActivity, ReminderListActivity::class.java)
                                        startActivity(intent)
                                    },
                                    onMmkvClick = { navController.navigate("debug/mmkv") },
                                    onWxMiniProgramClick = { navController.navigate("debug/wx-miniprogram") },
                                    onPushIdsClick = { navController.navigate("debug/push-ids") },
                                    onTtsClick = { navController.navigate("debug/tts") },
                                    onVoiceLottieClick = { navController.navigate("debug/voice-lottie") }
                                )
                            },
                            remindersContent = {
                                ReminderListContent(onBack = { navController.popBackStack() })
                            },
                            mmkvContent = {
                                DebugMmkvScreen(
                                    onBackClick = { navController.popBackStack() }
                                )
                            },
                            wxMiniProgramContent = {
                                DebugWxMiniProgramScreen(
                                    onBackClick = { navController.popBackStack() }
                                )
                            }
                        )
                    }

                    // Recreated with the latest scanRequestCode and block flag, and given to
                    // ScanQrLauncher as the picker callback.
                    val scanHandler = rememberHealthDeviceScanHandler(
                        viewModel = healthDeviceViewModel,
                        launchRequest = scanRequestCode,
                        isOtherScanBusy = isGlobalScanBlocked
                    )

                    // QR Code Scanner Launcher
                    ScanQrLauncher(
                        launchRequest = scanRequestCode,
                        onRawContent = scanHandler,
                        onScanActionReady = { action ->
                            handleScanAction(action)
                        }
                    )

                    // Health-device dialogs show only while no global scan dialog or operation is
                    // active.
                    HealthDeviceScanHost(
                        viewModel = healthDeviceViewModel,
                        canShow = !isGlobalScanBlocked
                    )

                    // 扫码加入队伍预览弹窗
                    teamJoinPreviewData?.let { previewData ->
                        TeamJoinPreviewDialog(
                            preview = previewData,
                            isSubmitting = isJoinInProgress,
                            onConfirm = {
                                if (isJoinInProgress) return@TeamJoinPreviewDialog
                                previewData.tid
                                    .takeIf { it > 0 }
                                    ?.let { teamId ->
                                        isJoinInProgress = true
                                        // The preview dialog stays open while joining, with
                                        // isJoinInProgress driving its loading state; success
                                        // clears the preview to close it, and failure re-enables
                                        // confirm and shows a toast.
                                        coroutineScope.launch {
                                            try {
                                                ApiService.submitTeamJoin(teamId)
                                                isJoinInProgress = false
                                                teamJoinPreviewData = null
                                            } catch (e: Exception) {
                                                isJoinInProgress = false
                                                ToastUtils.showShort(e.message ?: "加入队伍失败")
                                            }
                                        }
                                    } ?: run {
                                    // Reached when tid is zero or less, so no join request is
                                    // sent.
                                    ToastUtils.showShort("队伍信息无效")
                                }
                            },
                            onDismiss = { if (!isJoinInProgress) teamJoinPreviewData = null }
                        )
                    }

                    // 赛事签到成功弹窗
                    checkInSuccessData?.let { checkInData ->
                        CheckInSuccessDialog(
                            data = checkInData,
                            onDismiss = { checkInSuccessData = null }
                        )
                    }

                    // AI 家人生成失败弹窗（App 级别，所有页面都能显示）
                    if (showAiFamilyGenerateFailed) {
                        // Rendered above the NavHost in the same Box, so the dialog appears on
                        // whatever route is current.
                        AiFamilyGenerateFailedDialog(
                            onDismiss = { showAiFamilyGenerateFailed = false }
                        )
                    }
                }
            }
        }
    }

    /**
     * 已同意隐私协议且需要刷新时刷新登录 token，同一时间只保留一个刷新任务。
     */
    private fun refreshLoginTokenIfNeeded() {
        // Checks run from cheapest to most stateful: no refresh without privacy consent, none when
        // AppConfig says it is not due, and none while a refresh is already running.
        if (!PrivacyConsentManager.hasConsent(this)) return
        if (!AppConfig.shouldRefreshToken()) return
        if (tokenRefreshJob?.isActive == true) return
        // The token is read before launching, so the job uses the value current at launch even if
        // AppConfig.token changes before it runs.
        val refreshToken = AppConfig.token
        tokenRefreshJob = lifecycleScope.launch {
            refreshLoginToken(requestToken = refreshToken)
        }
    }

    /**
     * Does nothing unless a generate-requested role id is stored; called from the route effect and
     * as the nav graph's onAiFamilyGuideExit callback, and the isActive check keeps overlapping
     * calls from starting a second report.
     */
    internal fun reportAiFamilyGuideExitIfNeeded() {
        val roleId = AiFamilyCreationStore.loadGenerateRequestedRoleId() ?: return
        if (aiFamilyGuideExitJob?.isActive == true) return
        aiFamilyGuideExitJob = lifecycleScope.launch {
            reportAiFamilyGuideExit(roleId = roleId)
        }
    }
}

/*
 * Holds top-level helpers for the main activity. One converts a sign-in response into the check-in
 * success screen model. Another routes a pending push-notification click to the right screen, but
 * only once privacy consent, login and the current back stack allow it. The rest decide status bar
 * icon colour and whether TTS should stop when the route changes. The push guards return before
 * the pending target is taken from PushClickBridge, so calls made on or just after the login
 * screen leave it untouched.
 */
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
