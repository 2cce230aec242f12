/*
 * Navigation helpers for the AI family creation flow on a NavHostController. Whether creation
 * began from the list is stored once in the creation entry's saved state, and a persisted value
 * from AiFamilyCreationStore takes priority over it. These inputs decide whether the flow returns
 * to the list or to home. Returning first tries to pop back to the route and navigates fresh only
 * if the pop fails. A login-flow flag is copied onto each new avatar preview entry.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withStateAtLeast
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvents
import com.brinobex.elderly.general.share.WeChatAiFamilyShareOutcome
import com.brinobex.elderly.general.ui.aifamily.logic.inferredGenderOf
import com.brinobex.elderly.general.ui.aifamily.logic.loadAiFamilyShareIdentity
import com.brinobex.elderly.general.ui.aifamily.logic.restoreToCreationStore
import com.brinobex.elderly.general.ui.aifamily.logic.toAiFamilyDraftSnapshot
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAgeRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAppearanceRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAvatarRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCompanionRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCreationRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyCustomerServiceScreen
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGenderOption
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGenderRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyVoiceRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyGuideRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyNameRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyRoute
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyStartAction
import com.brinobex.elderly.general.ui.debug.DebugPushIdsScreen
import com.brinobex.elderly.general.ui.debug.DebugTtsScreen
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.ui.debug.DebugAvatarVideoScreen
import com.brinobex.elderly.general.ui.messages.MessageIdArg
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import kotlinx.coroutines.launch
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.general.ui.settings.SettingsRoute
import com.brinobex.elderly.general.R
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.ui.scan.ScanAction
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brinobex.elderly.general.ui.common.WebViewScreen
import com.brinobex.elderly.general.ui.home.LoginWelcomeCoordinator
import com.brinobex.elderly.general.ui.login.LoginRoute
import androidx.compose.runtime.collectAsState
import com.brinobex.elderly.general.ui.events.ActivityDetailRoute
import com.brinobex.elderly.general.ui.events.EventCenterV2Route
import com.brinobex.elderly.general.ui.events.MatchDetailRoute
import com.brinobex.elderly.general.ui.events.TeamScoreRankingRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordDetailStore
import com.brinobex.elderly.general.ui.timerecord.TimeRecordImageDetailRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordVideoDetailRoute
import androidx.compose.runtime.MutableState
import cn.velravel.common.kt.logD
import com.brinobex.elderly.general.ui.channelcode.ChannelCodeRoute
import com.brinobex.elderly.general.ui.channelcode.ChannelCodeScanRoute
import com.brinobex.elderly.general.ui.events.AlbumDetailRoute
import com.brinobex.elderly.general.ui.events.MomentsRoute
import com.brinobex.elderly.general.ui.profile.ProfileInfoRoute
import com.brinobex.elderly.general.ui.settings.ComplaintRoute
import com.brinobex.elderly.general.ui.settings.CustomerServiceRoute
import com.brinobex.elderly.general.ui.timerecord.TimeRecordRoute
import com.brinobex.elderly.general.ui.events.ActivityRecordsRoute
import com.brinobex.elderly.general.ui.events.ActivityRegistrationRoute
import com.brinobex.elderly.general.ui.messages.MessageDetailRoute
import com.brinobex.elderly.general.ui.messages.MessageListRoute
import com.brinobex.elderly.general.ui.messages.createMessageDetailRoute
import com.brinobex.elderly.general.ui.health.HealthManagementRoute
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisDetailRoute
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisDetailScreen
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisIdArg
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisProgressRoute
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisProgressScreen
import com.brinobex.elderly.general.ui.health.report.HealthReportAnalysisScreen
import com.brinobex.elderly.general.ui.health.report.HealthReportUploadScreen
import com.brinobex.elderly.general.ui.health.report.createHealthReportAnalysisDetailRoute
import com.brinobex.elderly.general.ui.health.report.createHealthReportAnalysisProgressRoute
import com.brinobex.elderly.general.ui.health.report.decodeHealthReportAnalysisId
import com.google.gson.Gson
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.ui.toolbox.ConfirmOrderRoute
import com.brinobex.elderly.general.ui.toolbox.OrderDetailRoute
import com.brinobex.elderly.general.ui.toolbox.OrdersRoute
import com.brinobex.elderly.general.ui.toolbox.PaymentSuccessRoute
import com.brinobex.elderly.general.ui.toolbox.ProductDetailRoute
import com.brinobex.elderly.general.ui.toolbox.RefundApplyRoute
import com.brinobex.elderly.general.ui.toolbox.RefundDetailRoute
import com.brinobex.elderly.general.ui.toolbox.RefundPreviewNoticeDialog
import com.brinobex.elderly.general.ui.toolbox.ToolboxRoute
import com.brinobex.elderly.general.ui.voicecall.VoiceCallRoute

private const val SHOP_SUCCESS_ORDER_KEY = "shop_success_order"

private const val SHOP_REFUND_PREVIEW_KEY = "shop_refund_preview"

private const val EVENT_CENTER_REFRESH_AFTER_REGISTER = "event_center_refresh_after_register"

private const val EventCenterRefreshAfterRegisterKey = "event_center_refresh_after_register"

private const val AI_FAMILY_STARTED_FROM_LIST_KEY = "ai_family_started_from_list"

private const val CHANNEL_CODE_LOG_TAG = "ChannelCode"

private const val CHANNEL_CODE_SCAN_RESULT = "channel_code_scan_result"

private const val AI_FAMILY_CREATION_AGREEMENT_URL =
    "https://www.agreement.example/aixz.html"

@Composable
private fun rememberAiFamilyCustomerServiceLauncher(): () -> Unit {
    val context = LocalContext.current
    // Keyed on context, so the same lambda is kept across recompositions until the context
    // changes. A toast appears only when the result carries a non-null message.
    return remember(context) {
        {
            WeChatShareManager.openWeComCustomerService(
                context,
                "YOUR_WECOM_CORP_ID",
                "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
            ).toastText?.let { message ->
                ToastUtils.showShort(message)
            }
        }
    }
}

/**
 * A non-null persisted value always wins. For example, a persisted false returns false even when
 * the list is on the back stack. Only a null falls through to the computed answer.
 */
fun resolveAiFamilyReturnToList(
    persistedStartedFromList: Boolean?,
    startedFromList: Boolean,
    listPresentInBackStack: Boolean
): Boolean = persistedStartedFromList
    ?: shouldReturnToAiFamilyList(startedFromList, listPresentInBackStack)

internal fun NavHostController.rememberAiFamilyCreationOrigin(startedFromList: Boolean) {
    // getBackStackEntry throws when the route is absent, and runCatching turns that into a no-op.
    // The takeIf keeps the first recorded origin, so later calls never overwrite it.
    runCatching { getBackStackEntry("ai_family_creation") }.getOrNull()
        ?.takeIf { entry -> entry.savedStateHandle.contains(AI_FAMILY_STARTED_FROM_LIST_KEY).not() }
        ?.savedStateHandle
        ?.set(AI_FAMILY_STARTED_FROM_LIST_KEY, startedFromList)
}

/**
 * Gives false when the entry is missing, the key is unset or the stored value is false.
 */
private fun NavHostController.aiFamilyCreationStartedFromList(): Boolean = runCatching {
    getBackStackEntry("ai_family_creation").savedStateHandle
        .get<Boolean>(AI_FAMILY_STARTED_FROM_LIST_KEY)
}.getOrNull() == true

fun NavHostController.aiFamilyCreationReturnsToList(): Boolean {
    // The list counts as present only when looking up the ai_family entry does not throw.
    return resolveAiFamilyReturnToList(
        persistedStartedFromList = AiFamilyCreationStore.loadStartedFromList(),
        startedFromList = aiFamilyCreationStartedFromList(),
        listPresentInBackStack = runCatching { getBackStackEntry("ai_family") }.isSuccess
    )
}

fun NavHostController.returnToAiFamilyList() {
    // When ai_family is not on the stack, it is navigated to instead. Everything above the start
    // destination is cleared, and launchSingleTop prevents a duplicate list on top.
    if (popBackStack("ai_family", inclusive = false).not()) {
        navigate("ai_family") {
            popUpTo(graph.startDestinationId) { inclusive = false }
            launchSingleTop = true
        }
    }
}

/**
 * Uses the same pop-or-navigate pattern as returnToAiFamilyList, but targets home.
 */
private fun NavHostController.navigateHomeFromAiFamilyCreation() {
    if (popBackStack("home", inclusive = false).not()) {
        navigate("home") {
            popUpTo(graph.id) { inclusive = false }
            launchSingleTop = true
        }
    }
}

fun NavHostController.isAiFamilyLoginCreation(): Boolean = runCatching {
    getBackStackEntry("ai_family_creation").savedStateHandle
        .get<Boolean>("umeng_ai_family_login_flow")
}.getOrNull() == true

/**
 * The source is written only when the current entry is the home route. Otherwise the call does
 * nothing.
 */
fun NavHostController.markLoginHome(source: String) {
    currentBackStackEntry
        ?.takeIf { entry -> entry.destination.route == "home" }
        ?.savedStateHandle
        ?.set("umeng_home_enter_source", source)
}

private fun NavHostController.navigateToAiFamilyPreview(
    videoUrl: String,
    closeVoice: Boolean = false
) {
    // The flag is read before navigating because, once navigate runs, the current entry becomes
    // the new avatar entry.
    val loginFlow = isAiFamilyLoginCreation()
    navigate(AppRoutes.aiFamilyAvatar(videoUrl)) {
        // When closeVoice is set, the voice entry itself is removed as well, so pressing back from
        // the preview skips it.
        if (closeVoice) popUpTo("ai_family_voice/{gender}") { inclusive = true }
        launchSingleTop = true
    }
    // Copies the login-flow flag onto the new avatar entry so later screens can still see it.
    if (loginFlow) currentBackStackEntry?.savedStateHandle?.set("umeng_ai_family_login_flow", true)
}

// Default callbacks for mainNavGraph.
private fun ignoreLong(ignored: Long) = Unit

/**
 * A no-op default for callbacks that take no argument.
 */
private fun doNothing() = Unit

/**
 * The default scan callback simply opens the scan_qr route.
 */
private fun openScanQr(navController: NavHostController) {
    navController.navigate("scan_qr")
}

private fun ignoreScanAction(ignored: ScanAction) = Unit

/**
 * The app's navigation graph. MainActivity hands in the activity-level pieces: AI-family role and
 * guide-exit callbacks, permission-gated scanning, scan results, and the home, debug, reminder,
 * MMKV and mini-program contents it composes itself. Each route's body is one of the entry
 * functions of this file; routes whose screens are still out of the build join as they come in.
 */
fun NavGraphBuilder.mainNavGraph(
    navController: NavHostController,
    onShowAiFamilyRole: (Long) -> Unit = ::ignoreLong,
    onAiFamilyGuideExit: () -> Unit = ::doNothing,
    onScanClick: () -> Unit = { openScanQr(navController) },
    onScanAction: (ScanAction) -> Unit = ::ignoreScanAction,
    homeContent: @Composable (
        onScanClick: () -> Unit,
        onSettingsClick: () -> Unit,
        onEventsClick: () -> Unit,
        onHealthClick: () -> Unit,
        onNavigate: (String) -> Unit,
    ) -> Unit,
    debugContent: @Composable () -> Unit,
    remindersContent: @Composable () -> Unit,
    mmkvContent: @Composable () -> Unit,
    wxMiniProgramContent: @Composable () -> Unit,
) {
    composable(AppRoutes.HOME) { entry -> mainScreenContent(homeContent, onScanClick, navController, this, entry) }
    composable(AppRoutes.LOGIN) { entry -> loginEntry(navController, entry) }
    composable(
        WebViewRoute.ROUTE,
        arguments = listOf(
            navArgument(WebViewRoute.TITLE_ARG) { stringArgType() },
            navArgument(WebViewRoute.URL_ARG) { stringArgType() },
        ),
    ) { entry -> webViewEntry(navController, entry) }
    composable(
        WebViewRoute.CONTENT_ROUTE,
        arguments = listOf(
            navArgument(WebViewRoute.TITLE_ARG) { stringArgType() },
            navArgument(WebViewRoute.CONTENT_ID_ARG) { stringArgType() },
        ),
    ) { entry -> webViewContentEntry(navController, entry) }
    composable(AppRoutes.SETTINGS) { settingsEntry(navController) }
    composable(AppRoutes.CUSTOMER_SERVICE) { entry -> customerServiceEntry(navController, this, entry) }
    composable(AppRoutes.COMPLAINT) { entry -> complaintEntry(navController, this, entry) }
    composable(AppRoutes.CHANNEL_CODE) { entry -> channelCodeEntry(navController, this, entry) }
    composable(AppRoutes.CHANNEL_CODE_SCAN) { entry -> channelCodeScanEntry(navController, this, entry) }
    composable(AppRoutes.PROFILE_INFO) { entry -> profileInfoEntry(navController, this, entry) }
    composable(
        AppRoutes.MOMENT_ALBUM,
        arguments = listOf(navArgument(AppRoutes.MOMENT_ALBUM_ID_ARG) { setStringArgument() }),
    ) { entry -> momentAlbumEntry(navController, this, entry) }
    composable(AppRoutes.MOMENTS) { entry -> momentsEntry(navController, this, entry) }
    composable(AppRoutes.TIME_RECORD) { entry -> timeRecordEntry(navController, this, entry) }
    composable(
        AppRoutes.TIME_RECORD_VIDEO_DETAIL,
        arguments = listOf(navArgument(AppRoutes.TIME_RECORD_ITEM_KEY_ARG) { setStringArgument() }),
    ) { entry -> timeRecordVideoDetailContent(navController, this, entry) }
    composable(
        AppRoutes.TIME_RECORD_IMAGE_DETAIL,
        arguments = listOf(
            navArgument(AppRoutes.TIME_RECORD_ITEM_KEY_ARG) { setStringArgument() },
            navArgument(AppRoutes.TIME_RECORD_IMAGE_INDEX_ARG) { setIntArgumentDefaultZero() },
        ),
    ) { entry -> timeRecordImageDetailContent(navController, this, entry) }
    composable(AppRoutes.EVENT_CENTER_V2) { entry -> eventCenterContent(navController, this, entry) }
    composable(
        AppRoutes.TEAM_SCORE_RANKING,
        arguments = listOf(navArgument(AppRoutes.MATCH_ID_ARG) { setIntArgument() }),
    ) { entry -> teamScoreRankingContent(navController, this, entry) }
    composable(
        AppRoutes.MATCH_DETAIL,
        arguments = listOf(navArgument(AppRoutes.MATCH_ID_ARG) { setIntArgument() }),
    ) { entry -> matchDetailContent(navController, this, entry) }
    composable(
        AppRoutes.ACTIVITY_DETAIL,
        arguments = listOf(navArgument(AppRoutes.ACTIVITY_ID_ARG) { setIntArgument() }),
    ) { entry -> activityDetailContent(navController, this, entry) }
    composable(
        AppRoutes.ACTIVITY_REGISTER,
        arguments = listOf(navArgument(AppRoutes.ACTIVITY_ID_ARG) { setIntArgument() }),
    ) { entry -> activityRegisterScreen(navController, this, entry) }
    composable(AppRoutes.ACTIVITY_RECORDS) { entry -> activityRecordsScreen(navController, this, entry) }
    composable(
        "${AppRoutes.MESSAGE_LIST}?filter={filter}",
        arguments = listOf(navArgument("filter") { filterArgument() }),
    ) { entry -> messageListScreen(navController, this, entry) }
    composable(
        MessageDetailRoute,
        arguments = listOf(navArgument(MessageIdArg) { stringArgument() }),
    ) { entry -> messageDetailScreen(navController, this, entry) }
    composable(AppRoutes.TOOLBOX) { entry -> toolboxContent(navController, this, entry) }
    composable(
        AppRoutes.SHOP_PRODUCT_DETAIL,
        arguments = listOf(
            navArgument(AppRoutes.SHOP_PRODUCT_ID_ARG) { productDetailIdArgument() },
            navArgument(AppRoutes.SHOP_PRODUCT_ONLINE_DISCOUNT_PRICE_ARG) { onlineDiscountPriceArgument() },
        ),
    ) { entry -> productDetailContent(navController, this, entry) }
    composable(
        AppRoutes.SHOP_CONFIRM_ORDER,
        arguments = listOf(navArgument(AppRoutes.SHOP_PRODUCT_ID_ARG) { confirmOrderIdArgument() }),
    ) { entry -> confirmOrderContent(navController, this, entry) }
    composable(AppRoutes.SHOP_ORDERS) { entry -> ordersDestination(navController, entry) }
    composable(
        AppRoutes.SHOP_PAYMENT_RESULT,
        arguments = listOf(navArgument(AppRoutes.SHOP_ORDER_ID_ARG) { orderIdArgument() }),
    ) { entry -> paymentSuccessDestination(navController, entry) }
    composable(
        AppRoutes.SHOP_ORDER_DETAIL,
        arguments = listOf(navArgument(AppRoutes.SHOP_ORDER_ID_ARG) { orderIdArgument() }),
    ) { entry -> orderDetailDestination(navController, entry) }
    // If the orderId argument is missing, the lambda returns early and the destination renders
    // nothing.
    composable(
        route = "toolbox/refund/{orderId}",
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val orderId = entry.arguments?.getLong("orderId") ?: return@composable
        // A preview handed over by the previous screen; an unreadable one is ignored
        val prefillPreview = remember(entry) {
            // Keying remember on the entry means the JSON is parsed once per back-stack entry, not
            // on every recomposition. The result is null when the key is absent or Gson throws.
            entry.savedStateHandle.get<String>("shop_refund_preview")
                ?.let { json ->
                    runCatching { Gson().fromJson(json, ShopOrderRefundPreviewData::class.java) }.getOrNull()
                }
        }
        RefundApplyRoute(
            orderId = orderId,
            onBack = { navController.popBackStack() },
            onSuccess = { refundId ->
                navController.navigate(AppRoutes.shopRefundDetail(refundId)) {
                    // Popping up to the form's own route pattern with inclusive set removes the
                    // form and anything above it, so Back from the detail screen skips the
                    // finished form.
                    popUpTo("toolbox/refund/{orderId}") { inclusive = true }
                }
            },
            prefillPreview = prefillPreview,
        )
    }

    // The route argument is named orderId, but its value is passed on as refundId.
    composable(
        route = AppRoutes.SHOP_REFUND_DETAIL,
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val refundId = entry.arguments?.getLong("orderId") ?: return@composable
        RefundDetailRoute(
            refundId = refundId,
            onBack = { navController.popBackStack() },
            onOrderClick = { orderId ->
                navController.navigate(AppRoutes.shopOrderDetail(orderId)) {
                    // launchSingleTop keeps a second copy of the order detail from stacking if it
                    // is already on top.
                    launchSingleTop = true
                }
            },
        )
    }

    composable(AppRoutes.VOICE_CALL) { entry -> voiceCallContent(navController, this, entry) }
    composable(
        AppRoutes.HEALTH_ROUTE,
        arguments = listOf(navArgument(AppRoutes.HEALTH_SCROLL_TO_CONSULT_ARG) { scrollToConsultArgument() }),
    ) { entry -> healthManagementScreen(navController, this, entry) }
    composable(AppRoutes.HEALTH_REPORT_ANALYSIS) { entry -> healthReportAnalysisScreen(navController, this, entry) }
    composable(AppRoutes.HEALTH_REPORT_UPLOAD) { entry -> healthReportUploadScreen(navController, this, entry) }
    composable(
        HealthReportAnalysisProgressRoute,
        arguments = listOf(navArgument(HealthReportAnalysisIdArg) { stringArgument() }),
    ) { entry -> healthReportProgressScreen(navController, this, entry) }
    composable(
        HealthReportAnalysisDetailRoute,
        arguments = listOf(navArgument(HealthReportAnalysisIdArg) { stringArgument() }),
    ) { entry -> healthReportDetailScreen(navController, this, entry) }
    composable(AppRoutes.DEBUG) { entry -> debugEntry(debugContent, this, entry) }
    composable(AppRoutes.DEBUG_TASKS) { entry -> debugTasksEntry(remindersContent, this, entry) }
    composable(AppRoutes.DEBUG_MMKV) { entry -> debugMmkvEntry(mmkvContent, this, entry) }
    composable(AppRoutes.DEBUG_WX_MINIPROGRAM) { entry -> debugWxMiniProgramEntry(wxMiniProgramContent, this, entry) }
    composable(AppRoutes.DEBUG_PUSH_IDS) { entry -> debugPushIdsEntry(navController, this, entry) }
    composable(AppRoutes.DEBUG_TTS) { entry -> debugTtsEntry(navController, this, entry) }
    composable(AppRoutes.DEBUG_VOICE_LOTTIE, content = ComposableSingletons.NavGraphKt.debugVoiceLottieEntry)
    composable(AppRoutes.DEBUG_AI_FAMILY_VOICE) { entry -> debugAiFamilyVoiceEntry(navController, this, entry) }
    composable(AppRoutes.DEBUG_AVATAR_VIDEO) { DebugAvatarVideoScreen(onBackClick = { navController.popBackStack() }) }
    // AI family: list, guide, creation steps and preview; closing a step runs the creation exit.
    val closeAiFamilyCreation = { exitAiFamilyCreation(onAiFamilyGuideExit, navController) }
    composable(AppRoutes.AI_FAMILY) { entry -> aiFamilyEntry(navController, onShowAiFamilyRole, this, entry) }
    aiFamilyGuideDestination(navController)
    aiFamilyCreationDestination(navController, { AppConfig.isLogin }, closeAiFamilyCreation)
    aiFamilyAppearanceDestination(navController, closeAiFamilyCreation)
    aiFamilyCustomerServiceDestination(navController, closeAiFamilyCreation)
    aiFamilyNameDestination(navController, closeAiFamilyCreation)
    aiFamilyCompanionDestination(navController, closeAiFamilyCreation)
    aiFamilyAgeDestination(navController, closeAiFamilyCreation)
    aiFamilyGenderDestination(navController, closeAiFamilyCreation)
    aiFamilyVoiceDestination(navController, closeAiFamilyCreation)
    composable(
        AppRoutes.AI_FAMILY_AVATAR,
        arguments = listOf(navArgument(AppRoutes.AI_FAMILY_AVATAR_VIDEO_URL_ARG) { stringArgType() }),
    ) { entry ->
        aiFamilyAvatarEntry(navController, entry) {
            finishAiFamilyCreation(navController, onNewRole = { roleId -> roleId?.let(onShowAiFamilyRole) })
        }
    }
}

@Composable
fun voiceCallContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    VoiceCallRoute({ controller.popBackStack() })
}

@Composable
fun mainScreenContent(
    content: @Composable (
        onBack: () -> Unit,
        onSettings: () -> Unit,
        onEventCenter: () -> Unit,
        onHealth: () -> Unit,
        onNavigate: (String) -> Unit,
    ) -> Unit,
    onBack: () -> Unit,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The callbacks are passed by position, so their order must match the content lambda's
    // parameters: back, settings, event center, health, and then generic navigation by route
    // string.
    content(
        onBack,
        {
            controller.navigate("settings")
        },
        {
            controller.navigate("event_center_v2")
        },
        {
            controller.navigate("health")
        },
        { route ->
            controller.navigate(route) {
                // If the same route is already on top, this reuses it instead of stacking a
                // duplicate, for example after a double tap.
                launchSingleTop = true
            }
        },
    )
}

/** 渲染登录页入口，并连接登录成功和协议读取回调。 */
@Composable
private fun AnimatedContentScope.loginEntry(controller: NavHostController, entry: NavBackStackEntry) {
    LoginRoute(
        onLoginSuccess = { isNewAccount ->
            LoginWelcomeCoordinator.request()
            controller.navigate(if (isNewAccount) "ai_family_guide" else "home") {
                // Removing login from the back stack stops Back from returning to the login page
                // after a successful login.
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            if (isNewAccount) {
                // Sets the flag on whichever entry is current right after navigate, which is the
                // entry new accounts are sent to.
                controller.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set("umeng_ai_family_login_flow", true)
            } else {
                controller.markLoginHome("direct_login")
            }
        },
        onProtocolClick = { title, url, content ->
            val route = if (url.isNotBlank()) {
                // A non-blank URL wins over the inline content.
                WebViewRoute.create(title, url)
            } else {
                // 无 URL 时直接传递正文内容。
                WebViewRoute.createContent(title, content)
            }
            controller.navigate(route)
        }
    )
}

/** 将 NavArgument 设为字符串类型。 */
private fun NavArgumentBuilder.stringArgType() {
    type = NavType.StringType
}

/** 渲染内置 WebView 页面，接收标题和 URL 路由参数。 */
@Composable
private fun AnimatedContentScope.webViewEntry(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // Missing title or url arguments become empty strings before they reach WebViewScreen.
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    val url = backStackEntry.arguments?.getString("url").orEmpty()
    WebViewScreen(
        title = title,
        url = url,
        onNavigateBack = {
            controller.popBackStack()
        }
    )
}

/** 渲染本地HTML内容页，正文按 contentId 从 WebViewContentStore 读取。 */
@Composable
private fun AnimatedContentScope.webViewContentEntry(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing contentId becomes an empty string, which is still passed to the store lookup.
    val contentId = backStackEntry.arguments?.getString("contentId").orEmpty()
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    WebViewScreen(
        title = title,
        url = "",
        htmlContent = WebViewContentStore.get(contentId),
        onNavigateBack = {
            controller.popBackStack()
        }
    )
}

/**
 * Renders the given content directly and does nothing with the scope or entry.
 */
@Composable
fun debugEntry(
    content: @Composable () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    content()
}

@Composable
fun debugTasksEntry(
    content: @Composable () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    content()
}

@Composable
fun debugMmkvEntry(
    content: @Composable () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    content()
}

@Composable
fun debugWxMiniProgramEntry(
    content: @Composable () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    content()
}

fun NavHostController.navigateToLogin() {
    // An early return stops a second login screen from being built while login is already showing.
    if (currentDestination?.route == "login") return
    navigate("login") {
        // Popping up to the graph id inclusively clears the whole back stack, so Back from login
        // cannot reach signed-in screens.
        popUpTo(graph.id) {
            inclusive = true
        }
        launchSingleTop = true
    }
}

/**
 * For example, a list found in the back stack gives true even when the flow did not start there;
 * false and false gives false.
 */
fun shouldReturnToAiFamilyList(startedFromList: Boolean, listPresentInBackStack: Boolean): Boolean =
    startedFromList || listPresentInBackStack

/** The settings hub: profile, channel code, complaint, customer service, web pages, log out and the two-step account cancellation. */
@Composable
private fun settingsEntry(navController: NavHostController) {
    // This scope is tied to the composition, so the cancel and logout coroutines are cancelled
    // when this destination leaves composition.
    val scope = rememberCoroutineScope()
    // Together with isAccountCancelling, this blocks a second cancel request while one is
    // running or after one has succeeded.
    var isAccountCancelled by remember { mutableStateOf(false) }
    val isAccountCancellingState = remember { mutableStateOf(false) }
    var isAccountCancelling by isAccountCancellingState
    val isLoggingOut = remember { mutableStateOf(false) }
    // Both strings are resolved here during composition because stringResource cannot be
    // called inside the launched coroutine.
    val accountCancelSuccessMsg = stringResource(R.string.settings_cancel_account_success)
    val accountCancelFailedMsg = stringResource(R.string.settings_cancel_account_failed)
    SettingsRoute(
        onBack = { navController.popBackStack() },
        onCancelAccount = {
            if (isAccountCancelled || isAccountCancelling) return@SettingsRoute
            TTSManager.cancel()
            isAccountCancelling = true
            scope.launch {
                runCancelAccount(accountCancelSuccessMsg, navController, accountCancelFailedMsg, isAccountCancellingState)
            }
        },
        onProfileInfo = {
            navController.navigate("profile_info")
        },
        onChannelCode = {
            navController.navigate("channel_code")
        },
        onComplaint = {
            navController.navigate("complaint") {
                // Single-top stops repeated taps from stacking duplicate complaint screens;
                // the same applies to customer service below.
                launchSingleTop = true
            }
        },
        onCsCenter = {
            navController.navigate("customer_service") {
                launchSingleTop = true
            }
        },
        onNavigateToWeb = { title, url ->
            navController.navigate(WebViewRoute.create(title, url))
        },
        onConfirmCancelAccount = {
            if (isAccountCancelling || isAccountCancelled) return@SettingsRoute
            TTSManager.cancel()
            isAccountCancelling = true
            scope.launch {
                runCancelAccount(accountCancelSuccessMsg, navController, accountCancelFailedMsg, isAccountCancellingState)
            }
        },
        isAccountCancelling = isAccountCancelling,
        onDebug = {
            navController.navigate("debug")
        },
        onLogout = {
            if (!isLoggingOut.value) {
                isLoggingOut.value = true
                scope.launch { logoutAndNavigate(navController, isLoggingOut) }
            }
        },
    )
}

/*
 * Connects the app's navigation graph to its screens, using argument-type setters and composable
 * bodies for each destination. Each body reads its arguments from the back stack entry. It passes
 * them to a screen route, together with callbacks that either pop the back stack or navigate to a
 * route from AppRoutes. The time-record screens look up their item in TimeRecordDetailStore using
 * a string key. The event screens take integer ids. The event center also watches a flag in its
 * entry's saved state, so that another screen can ask it to refresh after a registration.
 */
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

/*
 * Provides the composable bodies for navigation graph destinations. Each body connects a screen
 * route's callbacks to NavHostController actions, such as popping back or navigating to a route
 * built by AppRoutes. The channel code binding and scanner screens exchange a scan result through
 * the savedStateHandle of the previous back stack entry, under the key "channel_code_scan_result".
 * The time record screen passes a key from TimeRecordDetailStore.put to its detail routes instead
 * of the item. A plain helper guards a remote config refresh behind two MutableState flags.
 */
@Composable
internal fun customerServiceEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    CustomerServiceRoute(onBackClick = {
        navController.popBackStack()
    })
}

@Composable
internal fun complaintEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    ComplaintRoute(onBackClick = {
        navController.popBackStack()
    })
}

@Composable
internal fun channelCodeEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // An empty default means nothing has been scanned yet. The flow recomposes this screen when
    // the scanner writes a code into this entry's handle.
    val channelCodeScanResult by entry.savedStateHandle
        .getStateFlow("channel_code_scan_result", "")
        .collectAsState()
    // takeIf turns "" into null, so the route sees no code until one arrives. Resetting to ""
    // after consumption keeps a recomposition from applying the same code twice.
    ChannelCodeRoute(
        onBackClick = { navController.popBackStack() },
        onScanClick = { navController.navigate("channel_code_scan") },
        onSubmitSuccess = { navController.popBackStack() },
        scannedCode = channelCodeScanResult.takeIf(String::isNotBlank),
        onScannedCodeConsumed = { entry.savedStateHandle["channel_code_scan_result"] = "" }
    )
}

@Composable
internal fun channelCodeScanEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // Example: raw "  AB12 " is trimmed to "AB12" and stored on the previous entry. "   " becomes
    // null, so nothing is written, but the scanner still pops.
    ChannelCodeScanRoute(
        onScanFinished = { navController.popBackStack() },
        // Hands the trimmed scan result back to the previous entry, then closes the scanner.
        onChannelCodeReady = { rawContent ->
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
internal fun profileInfoEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // A successful update and back both simply pop to the previous screen.
    ProfileInfoRoute(
        onBack = { navController.popBackStack() },
        onUpdated = { navController.popBackStack() }
    )
}

@Composable
internal fun momentAlbumEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // A missing albumId argument becomes "" rather than null.
    AlbumDetailRoute(albumId = entry.arguments?.getString("albumId").orEmpty(), onBack = {
        navController.popBackStack()
    })
}

@Composable
internal fun momentsEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    MomentsRoute(
        onBackClick = { navController.popBackStack() },
        onAlbumClick = { album -> navController.navigate(AppRoutes.momentAlbum(album.id)) }
    )
}

@Composable
internal fun timeRecordEntry(navController: androidx.navigation.NavHostController, animatedContentScope: AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
    // Only the key returned by TimeRecordDetailStore.put goes into the route. The photo route also
    // carries the tapped index as the starting position.
    TimeRecordRoute(
        onBackClick = { navController.popBackStack() },
        onImageRecordClick = { item, index ->
            navController.navigate(
                AppRoutes.timeRecordImageDetail(
                    itemKey = TimeRecordDetailStore.put(item),
                    imageIndex = index
                )
            ) {
                // Keeps a second copy of the same destination off the top of the stack, for
                // example after a double tap. TimeRecordDetailStore.put still runs on each tap.
                launchSingleTop = true
            }
        },
        onVideoRecordClick = { item ->
            navController.navigate(
                AppRoutes.timeRecordVideoDetail(
                    itemKey = TimeRecordDetailStore.put(item)
                )
            ) {
                // Applies the same single-top rule to the video detail route.
                launchSingleTop = true
            }
        }
    )
}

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
            controller.requestEventCenterRefresh()
            controller.popBackStack()
        },
        onRegistrationSuccess = {
            controller.requestEventCenterRefresh()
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
            controller.requestEventCenterRefresh()
        }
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
        initialUnread = unreadOnly,
        onBackClick = { controller.popBackStack() },
        onMessageClick = { id ->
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
        onBackClick = { controller.popBackStack() },
    )
}

private fun NavHostController.requestEventCenterRefresh() {
    // getBackStackEntry throws when event_center_v2 is absent, and runCatching turns that into a
    // no-op, so the flag is set only when the event center is on the stack.
    runCatching {
        getBackStackEntry("event_center_v2")
            .savedStateHandle[EventCenterRefreshAfterRegisterKey] = true
    }
}

/*
 * The toolbox shop's destinations: the toolbox home, product detail and order confirmation, the
 * order list, payment result and order detail, and the refund entry they share.
 */
@Composable
fun toolboxContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The callbacks are also positional here: back, product detail, confirm order, orders, web
    // page and customer service.
    ToolboxRoute(
        { controller.popBackStack() },
        { product ->
            product.id?.let { productId ->
                controller.navigate(
                    AppRoutes.shopProductDetail(
                        productId,
                        product.onlineDiscountPrice,
                    ),
                )
            }
        },
        { productId ->
            controller.navigate(AppRoutes.shopConfirmOrder(productId))
        },
        { controller.navigate("toolbox/orders") },
        { title, url ->
            controller.navigate(WebViewRoute.create(title, url)) {
                launchSingleTop = true
            }
        },
        {
            controller.navigate("customer_service") {
                launchSingleTop = true
            }
        },
    )
}

fun NavArgumentBuilder.productDetailIdArgument() {
    type = NavType.LongType
}

fun NavArgumentBuilder.onlineDiscountPriceArgument() {
    type = NavType.StringType
    // The empty default lets a route leave out the price without failing argument parsing.
    defaultValue = ""
}

@Composable
fun productDetailContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // If the entry has no arguments bundle, the run block is skipped and nothing is composed for
    // this destination.
    entry.arguments?.run {
        // Bundle.getLong returns 0 when the key is absent, so a missing id reaches the screen as
        // 0.
        val productId = getLong("productId")
        // A blank price argument means no discount price was passed
        val onlineDiscountPrice = entry.arguments
            ?.getString("onlineDiscountPrice")
            ?.takeIf { it.isNotBlank() }
        ProductDetailRoute(
            productId,
            onlineDiscountPrice,
            { controller.popBackStack() },
            { id -> controller.navigate(AppRoutes.shopConfirmOrder(id)) },
        )
    }
}

fun NavArgumentBuilder.confirmOrderIdArgument() {
    type = NavType.LongType
}

@Composable
fun confirmOrderContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    entry.arguments?.run {
        // The confirmation screen reads productId the same way, so a missing key also reaches it
        // as 0.
        val productId = getLong("productId")
        ConfirmOrderRoute(
            productId,
            { controller.popBackStack() },
            { order -> controller.showShopPaymentSuccess(order, dismissConfirmation = true) },
            { orderId ->
                controller.navigate(
                    AppRoutes.shopOrderDetail(orderId),
                ) {
                    // Remove the confirmation screen so going back skips it
                    popUpTo("toolbox/confirm/{productId}") { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}

/**
 * Declares the order id argument as a Long, which matches the args.getLong("orderId") reads in the
 * destinations below.
 */
private fun NavArgumentBuilder.orderIdArgument() { type = NavType.LongType }

@Composable
private fun AnimatedContentScope.ordersDestination(controller: NavHostController, entry: NavBackStackEntry) {
    val onOpenApplyRefund = rememberRefundApplyClick(controller, entry)
    // Both order click and order detail callbacks navigate with launchSingleTop, so repeated taps
    // do not stack a second copy of a detail screen that is already on top.
    OrdersRoute(
        onBack = { controller.popBackStack() },
        onOrderClick = { id -> controller.navigate(AppRoutes.shopOrderDetail(id)) { launchSingleTop = true } },
        onPaymentSuccess = { detail -> controller.showShopPaymentSuccess(detail) },
        onOpenOrderDetail = { id -> controller.navigate(AppRoutes.shopOrderDetail(id)) { launchSingleTop = true } },
        onOpenProduct = { productId -> controller.navigate(AppRoutes.shopProductDetail(productId)) },
        onOpenWebLink = { title, url -> controller.navigate(WebViewRoute.create(title, url)) { launchSingleTop = true } },
        onOpenApplyRefund = onOpenApplyRefund,
        onOpenRefundDetail = { refundId -> controller.navigate(AppRoutes.shopRefundDetail(refundId)) }
    )
}

@Composable
private fun AnimatedContentScope.paymentSuccessDestination(controller: NavHostController, entry: NavBackStackEntry) {
    entry.arguments?.let { args ->
        val orderId = args.getLong("orderId")
        // The summary is optional JSON kept in the entry's saved state, and runCatching turns a
        // parse failure into null. So the screen gets either a parsed ShopOrderData or null
        // alongside the id.
        val orderSummary = entry.savedStateHandle.get<String>("shop_success_order")
            ?.let { runCatching { com.google.gson.Gson().fromJson(it, ShopOrderData::class.java) }.getOrNull() }
        // Opening full shopping pops back to the toolbox entry, keeping it, and then pushes the
        // order list. Back to toolbox just pops down to that same entry.
        PaymentSuccessRoute(
            orderId = orderId,
            order = orderSummary,
            onOpenOrderDetail = {
                controller.navigate(AppRoutes.shopOrderDetail(orderId)) {
                    // Removing the payment result entry itself means that going back from order
                    // detail skips the success screen.
                    popUpTo("toolbox/payment_result/{orderId}") { inclusive = true }
                    launchSingleTop = true
                }
            },
            onBack = { controller.popBackStack() },
            onOpenWebLink = { title, url -> controller.navigate(WebViewRoute.create(title, url)) { launchSingleTop = true } },
            onOpenFullShopping = { controller.navigate("toolbox/orders") { popUpTo("toolbox") { inclusive = false } } },
            onBackToToolbox = { controller.popBackStack("toolbox", inclusive = false) }
        )
    }
}

@Composable
private fun AnimatedContentScope.orderDetailDestination(controller: NavHostController, entry: NavBackStackEntry) {
    entry.arguments?.let { args ->
        val orderId = args.getLong("orderId")
        // This is the same refund apply handler the order list uses, built from this screen's own
        // entry.
        val onOpenApplyRefund = rememberRefundApplyClick(controller, entry)
        OrderDetailRoute(
            orderId = orderId,
            onBack = { controller.popBackStack() },
            onPaymentSuccess = { detail -> controller.showShopPaymentSuccess(detail) },
            onPayOrder = {},
            onOpenProduct = { productId -> controller.navigate(AppRoutes.shopProductDetail(productId)) },
            onOpenApplyRefund = onOpenApplyRefund,
            onOpenRefundDetail = { refundId -> controller.navigate(AppRoutes.shopRefundDetail(refundId)) }
        )
    }
}

@Composable
private fun rememberRefundApplyClick(
    controller: NavHostController,
    entry: NavBackStackEntry,
): (Long) -> Unit {
    val scope = rememberCoroutineScope()
    // Ignores further taps while a previous tap is still being handled.
    val inFlight = remember(entry) { mutableStateOf(false) }
    // A non-null title and message pair shows the notice dialog, and dismissing it resets the pair
    // to null; remember(entry) ties both states to this entry.
    val blockedNoticeState = remember(entry) { mutableStateOf<Pair<String, String>?>(null) }
    var blockedNotice by blockedNoticeState
    blockedNotice?.let { (noticeTitle, noticeMessage) ->
        RefundPreviewNoticeDialog(
            title = noticeTitle,
            message = noticeMessage,
            onDismiss = { blockedNotice = null },
        )
    }
    // A tap goes on only when no earlier tap is pending and this entry is still on top, so taps
    // made during a transition are dropped; inFlight is passed as completion and is not reset
    // here.
    return { orderId: Long ->
        if (!inFlight.value && controller.currentBackStackEntry == entry) {
            inFlight.value = true
            UmengEvents.report(UmengEvents.Event.ShopRefundEntryClick)
            scope.launch {
                runRefundApplyCheck(
                    orderId = orderId,
                    navController = controller,
                    entry = entry,
                    dialog = blockedNoticeState,
                    checking = inFlight
                )
            }
        }
    }
}

private fun NavHostController.showShopPaymentSuccess(
    order: ShopOrderData,
    dismissConfirmation: Boolean = false,
) {
    // Nothing happens for a null or non-positive orderId, for example 0, or for any status other
    // than 1.
    val orderId = order.orderId?.takeIf { it > 0L } ?: return
    if (order.status != 1) return
    navigate(AppRoutes.shopPaymentResult(orderId)) {
        launchSingleTop = true
        if (dismissConfirmation) {
            // With dismissConfirmation set, the confirm page is removed too, so Back from the
            // result skips it.
            popUpTo("toolbox/confirm/{productId}") { inclusive = true }
        }
    }
    // This runs after navigate, so the order JSON is stored on the result entry and not on the
    // caller.
    currentBackStackEntry?.savedStateHandle
        ?.set("shop_success_order", Gson().toJson(order))
}

// True when the AI family list is on the back stack.
fun NavGraphBuilder.isAiFamilyListOnBackStack(controller: NavHostController): Boolean =
    runCatching { controller.getBackStackEntry("ai_family") }.isSuccess

fun exitAiFamilyCreation(onDone: () -> Unit, controller: NavHostController) {
    // onDone runs first on every path, before any navigation.
    onDone()
    if (controller.aiFamilyCreationReturnsToList()) {
        controller.returnToAiFamilyList()
    } else {
        // Captured before navigate changes the back stack.
        val fromLogin = controller.isAiFamilyLoginCreation()
        controller.navigate("home") {
            // Popping up to the graph clears every entry below the new home, so Back from home
            // cannot re-enter the creation flow, and launchSingleTop stops a second home from
            // stacking.
            popUpTo(controller.graph.id) { inclusive = false }
            launchSingleTop = true
        }
        if (fromLogin) {
            controller.markLoginHome("ai_family_creation_exited")
        }
    }
}

fun finishAiFamilyCreation(controller: NavHostController, onNewRole: (Long?) -> Unit) {
    // Both values are read before clear() so that they survive the reset.
    val roleId = AiFamilyCreationStore.loadRoleId()
    val returnToList = controller.aiFamilyCreationReturnsToList()
    AiFamilyCreationStore.clear()
    if (returnToList) {
        controller.returnToAiFamilyList()
    } else {
        val fromLogin = controller.isAiFamilyLoginCreation()
        // roleId may be null if no role id was stored, and it is passed on as is.
        onNewRole(roleId)
        controller.navigate("home") {
            popUpTo(controller.graph.id) { inclusive = false }
            launchSingleTop = true
        }
        if (fromLogin) {
            // A different marker from the exit path tells a finished preview apart from a plain
            // exit.
            controller.markLoginHome("ai_family_preview_finished")
        }
    }
}

@Composable
fun debugPushIdsEntry(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // remember(controller) keeps one lambda instance across recompositions while the controller
    // stays the same.
    DebugPushIdsScreen(onBackClick = remember(controller) { { controller.popBackStack() } })
}

@Composable
fun debugTtsEntry(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The TTS debug screen leaves by popping itself.
    DebugTtsScreen(onBackClick = remember(controller) { { controller.popBackStack() } })
}

@Composable
fun aiFamilyEntry(
    controller: NavHostController,
    onRoleSelected: (Long) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The customer-service launcher is obtained in composition and handed to the list screen.
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    AiFamilyRoute(
        remember(controller) { { controller.popBackStack() } },
        openCustomerService,
        remember(controller) {
            {
                // launchSingleTop keeps repeated taps from stacking duplicate web pages.
                controller.navigate(
                    WebViewRoute.create("AI 创作功能使用须知", "https://www.vendor.example/aixz.html")
                ) {
                    launchSingleTop = true
                }
            }
        },
        remember(controller) {
            { action: AiFamilyStartAction ->
                when (action) {
                    AiFamilyStartAction.StartCreationAfterPurchase -> {
                        // Purchase and quota both start a fresh creation, so earlier draft data is
                        // cleared first.
                        AiFamilyCreationStore.clear()
                        controller.navigate("ai_family_creation") { launchSingleTop = true }
                    }
                    AiFamilyStartAction.UseQuota -> {
                        AiFamilyCreationStore.clear()
                        controller.navigate("ai_family_creation") { launchSingleTop = true }
                    }
                    is AiFamilyStartAction.ContinueDraft -> {
                        // Resume only drafts that can be turned back into a snapshot.
                        val snapshot = action.item.toAiFamilyDraftSnapshot()
                        // A draft that gives no snapshot is ignored: there is no navigation and no
                        // feedback.
                        if (snapshot != null) {
                            snapshot.restoreToCreationStore()
                            controller.navigate("ai_family_creation") { launchSingleTop = true }
                        }
                    }
                }
            }
        },
        remember(onRoleSelected, controller) {
            { roleId: Long ->
                onRoleSelected(roleId)
                // Go back to an existing home entry, or open home if there is none.
                if (!controller.popBackStack("home", false)) {
                    // popBackStack("home", false) keeps home itself and returns false when home is
                    // not on the stack; only then is a new home opened.
                    controller.navigate("home") { launchSingleTop = true }
                }
            }
        },
    )
}

// Destination builders for the AI family screens.
private fun NavGraphBuilder.aiFamilyGuideDestination(
    navController: NavHostController,
) {
    // Each callback is remembered per back-stack entry and controller, so the guide screen gets
    // stable lambdas across recompositions.
    composable("ai_family_guide") { entry ->
        val skipToHome = remember(entry, navController) {
            {
                // The flag is read before navigating, because popUpTo with inclusive removes this
                // guide entry from the back stack. A missing or non-Boolean value compares unequal
                // to true and counts as not from login.
                val fromLoginFlow = entry.savedStateHandle
                    .get<Any>(AiFamilyLoginFlowKey) == true
                navController.navigate("home") {
                    popUpTo("ai_family_guide") { inclusive = true }
                    launchSingleTop = true
                }
                // markLoginHome is called only when the flag was set, after home is already on the
                // stack.
                if (fromLoginFlow) {
                    navController.markLoginHome("ai_family_guide_skipped")
                }
            }
        }
        val startCreation = remember(entry, navController) {
            {
                val fromLoginFlow = entry.savedStateHandle
                    .get<Any>(AiFamilyLoginFlowKey) == true
                // The creation store is cleared on every start, before the creation screen is
                // reached.
                AiFamilyCreationStore.clear()
                navController.navigate("ai_family_creation") {
                    popUpTo("ai_family_guide") { inclusive = true }
                    launchSingleTop = true
                }
                // Carry the login-flow marker over to the creation entry.
                if (fromLoginFlow) {
                    // After navigate returns, the current entry is the new creation entry, so the
                    // flag lands there for the creation destination's effect to find.
                    navController.currentBackStackEntry?.savedStateHandle?.set(AiFamilyLoginFlowKey, true)
                }
            }
        }
        // Keyed only on the controller because this callback never reads the entry's saved state.
        val showNotice = remember(navController) {
            {
                navController.navigate(
                    WebViewRoute.create(
                        title = "AI 创作功能使用须知",
                        url = "https://www.elder-app.example/aixz.html",
                    ),
                ) { launchSingleTop = true }
                // The explicit Unit fixes the lambda's type as () -> Unit.
                Unit
            }
        }
        AiFamilyGuideRoute(
            onClose = skipToHome,
            onPurchaseConfirmed = startCreation,
            onOpenAgreementPage = showNotice,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCreationDestination(
    navController: NavHostController,
    isLoggedIn: () -> Boolean,
    closeCreation: () -> Unit,
) {
    composable("ai_family_creation") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        // isLoggedIn is read on each composition, and the same value is passed to the screen.
        val loggedIn = isLoggedIn()
        // Keyed on Unit, so this runs once when the destination enters composition, using the
        // loggedIn value from that first pass.
        LaunchedEffect(Unit) {
            if (loggedIn) {
                val entry = navController.getBackStackEntry("ai_family_creation")
                if (entry.savedStateHandle.get<Boolean>(AiFamilyLoginFlowKey) == true) {
                    // The flag stays set so the exit, preview and queued paths still see the
                    // login flow.
                    navController.markLoginHome("ai_family_creation")
                }
            }
        }
        // popBackStack returns a Boolean. Ending with Unit makes the callback a () -> Unit.
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The screen passes a relation and a String. Only the relation goes into the appearance
        // route; the String is dropped.
        val continueToAppearance = remember(navController) {
            { relation: Int, _: String? ->
                navController.navigate(AppRoutes.aiFamilyAppearance(relation)) {
                    launchSingleTop = true
                }
            }
        }
        AiFamilyCreationRoute(
            showBackButton = navController.previousBackStackEntry != null,
            onBackClick = back,
            onCloseClick = closeCreation,
            onContactClick = openCustomerService,
            onNextClick = continueToAppearance,
        )
    }
}

/**
 * Shared argument spec: relation is an Int and defaults to 1 when the route omits it.
 */
private fun NavArgumentBuilder.relationArgument() {
    type = NavType.IntType
    defaultValue = 1
}

private fun NavGraphBuilder.aiFamilyAppearanceDestination(
    navController: NavHostController,
    closeCreation: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_APPEARANCE,
        arguments = listOf(navArgument("relation") { relationArgument() }),
    ) { entry ->
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        // Falls back to 1, the declared default, when the entry has no arguments bundle.
        val relation = entry.arguments?.getInt("relation") ?: 1
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The sample action opens the customer-service destination, not an external page.
        val viewSample = remember(navController) {
            {
                navController.navigate("ai_family_customer_service") {
                    launchSingleTop = true
                }
            }
        }
        val continueToName = remember(navController) {
            {
                navController.navigate("ai_family_name") {
                    launchSingleTop = true
                }
            }
        }
        AiFamilyAppearanceRoute(
            relation = relation,
            onBackClick = back,
            onManualServiceRequired = viewSample,
            onCloseClick = closeCreation,
            onContactClick = openCustomerService,
            onNextClick = continueToName,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCustomerServiceDestination(
    navController: NavHostController,
    closeCreation: () -> Unit,
) {
    composable("ai_family_customer_service") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        AiFamilyCustomerServiceScreen(
            onBackClick = back,
            onCloseClick = closeCreation,
            onContactClick = openCustomerService,
        )
    }
}

private fun NavGraphBuilder.aiFamilyNameDestination(
    navController: NavHostController,
    closeCreation: () -> Unit,
) {
    composable("ai_family_name") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // The String the name screen hands over is ignored. Only navigation to companion happens
        // here.
        val continueToCompanion = remember(navController) {
            { _: String ->
                navController.navigate("ai_family_companion") {
                    launchSingleTop = true
                }
                Unit
            }
        }
        AiFamilyNameRoute(
            onBackClick = back,
            onCloseClick = closeCreation,
            onContactClick = openCustomerService,
            onNextClick = continueToCompanion,
        )
    }
}

private fun NavGraphBuilder.aiFamilyCompanionDestination(
    navController: NavHostController,
    closeCreation: () -> Unit,
) {
    composable("ai_family_companion") {
        val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        // As with the name step, the String from the companion screen is discarded, and the flow
        // moves on to the age route.
        val continueToAge = remember(navController) {
            { _: String ->
                navController.navigate("ai_family_age") {
                    launchSingleTop = true
                }
                Unit
            }
        }
        AiFamilyCompanionRoute(
            onBackClick = back,
            onCloseClick = closeCreation,
            onContactClick = openCustomerService,
            onNextClick = continueToAge,
        )
    }
}

/**
 * Saved-state key shared by the guide and creation destinations for the login-flow marker.
 */
private const val AiFamilyLoginFlowKey = "umeng_ai_family_login_flow"

/**
 * Age step: the only branch point in the flow, deciding from the stored relation whether the user
 * picks a gender next.
 */
private fun NavGraphBuilder.aiFamilyAgeDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_AGE,
    ) {
        val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
        AiFamilyAgeRoute(
            onBackClick = remember(navController) { { navController.popBackStack(); Unit } },
            onCloseClick = onFinish,
            onContactClick = onCustomerService,
            onAvatarReady = remember(navController) {
                { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl) }
            },
            onNextClick = remember(navController) {
                { _: Int ->
                    // Skip the gender screen when the relation already implies a gender.
                    val gender = AiFamilyCreationStore.loadRelation()?.let(::inferredGenderOf)
                    // Null covers both no stored relation and a relation that inferredGenderOf
                    // maps to null; either case sends the user to pick a gender. launchSingleTop
                    // stops a double tap from stacking two gender screens.
                    if (gender == null) {
                        navController.navigate("ai_family_gender") { launchSingleTop = true }
                    } else {
                        // An inferred 1 becomes "boy"; any other non-null value, such as 2,
                        // becomes "girl".
                        val genderKey = if (gender == 1) "boy" else "girl"
                        navController.navigate(AppRoutes.aiFamilyVoice(genderKey)) {
                            launchSingleTop = true
                        }
                    }
                }
            },
        )
    }
}

private fun NavGraphBuilder.aiFamilyGenderDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    // This literal route must match the literal the age step navigates to, or that navigation
    // finds no destination.
    composable(
        route = "ai_family_gender",
    ) {
        val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
        AiFamilyGenderRoute(
            onBackClick = remember(navController) { { navController.popBackStack(); Unit } },
            onCloseClick = onFinish,
            onContactClick = onCustomerService,
            onAvatarReady = remember(navController) {
                { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl) }
            },
            onNextClick = remember(navController) {
                { gender ->
                    val genderKey = if (gender == AiFamilyGenderOption.Boy) "boy" else "girl"
                    // Uses the same "boy"/"girl" keys as the age step, so the voice screen
                    // receives identical values from either path.
                    navController.navigate(AppRoutes.aiFamilyVoice(genderKey)) {
                        launchSingleTop = true
                    }
                }
            },
        )
    }
}

/*
 * Registers the three composable destinations of the AI family creation flow: age, then gender,
 * then voice. The age screen skips the gender screen when a stored relation already gives a
 * gender. Either path reaches the voice route with a "boy" or "girl" key as its gender argument.
 * Navigation callbacks are wrapped in remember keyed on the controller, so each screen gets the
 * same lambda instances across recompositions until the controller changes.
 */
private fun NavGraphBuilder.aiFamilyVoiceDestination(
    navController: NavHostController,
    onFinish: () -> Unit,
) {
    composable(
        route = AppRoutes.AI_FAMILY_VOICE,
        arguments = listOf(navArgument("gender") { type = NavType.StringType }),
    ) { backStackEntry ->
            val onCustomerService = rememberAiFamilyCustomerServiceLauncher()
            // If the gender argument is absent, orEmpty passes an empty string rather than null.
            AiFamilyVoiceRoute(
                genderName = backStackEntry.arguments?.getString("gender").orEmpty(),
                onBackClick = remember(navController) {
                    {
                        navController.popBackStack()
                        // Makes the lambda's result Unit instead of the Boolean that popBackStack
                        // returns.
                        Unit
                    }
                },
                onCloseClick = onFinish,
                onContactClick = onCustomerService,
                onAvatarReady = remember(navController) {
                    { videoUrl -> navController.navigateToAiFamilyPreview(videoUrl, closeVoice = true) }
                },
                onRecordFinished = remember { {} },
                onGenerateQueuedConfirmed = remember(navController) {
                    {
                        // Read once so the reported source and the later markLoginHome decision
                        // always agree.
                        val isLoginCreation = navController.isAiFamilyLoginCreation()
                        UmengEvents.report(
                            UmengEvents.Event.AiFamilyGenerationQueued,
                            "source" to if (isLoginCreation) "login_guide" else "in_app",
                        )
                        navController.navigateHomeFromAiFamilyCreation()
                        if (isLoginCreation) {
                            // Runs only for login-guide creations, after the home navigation has
                            // been issued.
                            navController.markLoginHome("ai_family_generation_queued")
                        }
                    }
                },
            )
    }
}

/*
 * Supplies the bodies of destinations and callbacks for a Compose navigation graph: finishing AI
 * family creation, the AI family list and voice screens. The creation-exit
 * handlers read or reset AiFamilyCreationStore, then either go back to the AI family list or open
 * "home" over a cleared back stack. When creation started from
 * login, the home entry is also marked with a reason string. The list screen's start actions clear
 * or restore the creation store before they open "ai_family_creation".
 */
@Composable
fun debugAiFamilyVoiceEntry(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    // The voice screen is always opened with "boy". Creation and voice-package requests simply pop
    // back, and a generated image shows its URL in a toast.
    AiFamilyVoiceRoute(
        "boy",
        onBackClick = remember(controller) { { controller.popBackStack(); Unit } },
        onCloseClick = remember(controller) { { controller.popBackStack(); Unit } },
        onContactClick = openCustomerService,
        onAvatarReady = remember { { url: String -> ToastUtils.showShort("形象已生成：$url") } },
        onRecordFinished = remember { { } },
        onGenerateQueuedConfirmed = remember(controller) {
            { controller.popBackStack(); Unit }
        },
    )
}

/**
 * Renders the avatar page and coordinates its share state. The shareRunning, shareVersion and
 * shareReady flags are kept with rememberSaveable, so a share that is in progress survives
 * recreation of the composition.
 */
@Composable
private fun aiFamilyAvatarEntry(
    controller: NavHostController,
    entry: NavBackStackEntry,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    val scope = rememberCoroutineScope()
    val shareRunningState = rememberSaveable { mutableStateOf(false) }
    var shareRunning by shareRunningState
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
        shareReady = event.outcome == WeChatAiFamilyShareOutcome.Completed
    }

    // The close waits until the lifecycle is RESUMED. The effect restarts only when shareReady
    // or the lifecycle owner changes.
    LaunchedEffect(shareReady, lifecycleOwner) {
        if (shareReady) {
            lifecycleOwner.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                shareReady = false
                onClose()
            }
        }
    }

    // A missing videoUrl argument becomes an empty string.
    val videoUrl = entry.arguments?.getString("videoUrl").orEmpty()
    AiFamilyAvatarRoute(
        videoUrl = videoUrl,
        onBackClick = { controller.popBackStack() },
        onCloseClick = onClose,
        onRecreateClick = {
            controller.popBackStack("ai_family_appearance/{relation}", inclusive = false)
        },
        onContactClick = openCustomerService,
        onCompletedClick = {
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
                        // shareAiFamilyAndReport clears shareRunning, which re-enables sharing,
                        // whenever no share event will follow.
                        shareAiFamilyAndReport(context, identity, shareRunningState)
                    }
                }
            }
        },
        completedEnabled = !shareRunning,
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
        onBackClick = { controller.popBackStack() },
        onUploadReportClick = {
            controller.navigate("health_report_analysis")
        },
        onOpenToolbox = {
            controller.navigate("toolbox")
        },
        onOpenWeb = { title, url ->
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
        onBackClick = { controller.popBackStack() },
        onUploadClick = {
            controller.navigate("health_report_upload")
        },
        onReportClick = { resultId ->
            controller.navigate(createHealthReportAnalysisDetailRoute(resultId))
        },
        onAnalysisProgressClick = { reportId ->
            controller.navigate(createHealthReportAnalysisProgressRoute(reportId))
        }
    )
}

@Composable
private fun healthReportUploadScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val toBack: () -> Unit = { controller.popBackStack() }
    // Popping the upload route inclusively replaces it with the progress screen, so Back from
    // progress never returns to the upload page.
    val onReportClick: (String) -> Unit = { reportId ->
        controller.navigate(createHealthReportAnalysisProgressRoute(reportId)) {
            popUpTo("health_report_upload") { inclusive = true }
        }
    }
    HealthReportUploadScreen(toBack = toBack, onReportClick = onReportClick)
}

@Composable
private fun healthReportProgressScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // When arguments are missing the raw value is null, and decodeHealthReportAnalysisId is left
    // to handle that case.
    val reportId = decodeHealthReportAnalysisId(entry.arguments?.getString("reportId"))
    val toBack: () -> Unit = { controller.popBackStack() }
    val toHome: () -> Unit = {
        if (!controller.popBackStack("home", inclusive = false)) {
            controller.navigate("home") { launchSingleTop = true }
        }
    }
    val toDetail: (String) -> Unit = { id ->
        controller.navigate(createHealthReportAnalysisDetailRoute(id)) {
            // This pattern must match the progress route as registered, placeholder included, or
            // popUpTo finds no entry to remove.
            popUpTo("health_report_analysis_progress?reportId={reportId}") { inclusive = true }
        }
    }
    HealthReportAnalysisProgressScreen(
        reportId = reportId,
        onBackClick = toBack,
        onHomeClick = toHome,
        onAnalysisCompleted = toDetail,
    )
}

@Composable
private fun healthReportDetailScreen(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val reportId = decodeHealthReportAnalysisId(entry.arguments?.getString("reportId"))
    val toBack: () -> Unit = { controller.popBackStack() }
    HealthReportAnalysisDetailScreen(reportId = reportId, onBackClick = toBack)
}
