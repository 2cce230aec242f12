/*
 * Registers every destination of the app's main navigation graph on a NavGraphBuilder, pairing
 * each route string with its screen and turning that screen's callbacks into calls on the shared
 * NavHostController. The host supplies the controller, the home and debug content, and callbacks
 * for scanning and the AI family flow. The graph keeps no state of its own beyond the back stack
 * and values written into savedStateHandle. The AI family creation steps are a chain of pushed
 * routes above "ai_family": every step's exit unwinds to that entry through the shared
 * exitCreation, and the avatar step finishes through showRole. Other routes carry ids as path
 * segments or query parameters, and those parameters fall back to declared defaults when omitted.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brinobex.elderly.general.ui.scan.ScanAction

/**
 * Must be called inside a NavHost builder that uses the same navController. onScanClick is handed
 * straight to the home content, and onScanActionScanned receives the scan page's result unchanged,
 * so scanning outcomes are handled by the host rather than by navigation here.
 */
fun NavGraphBuilder.mainNavGraph(
    navController: NavHostController,
    onShowAiFamilyRole: (Long) -> Unit,
    onAiFamilyCreationExit: () -> Unit,
    onScanClick: () -> Unit,
    onScanActionScanned: (ScanAction) -> Unit,
    /** 主页内容由宿主注入，mainNavGraph 只负责挂在主页路由上。 */
    homeContent: @Composable (
        onScanClick: () -> Unit,
        onNavigateSettings: () -> Unit,
        onNavigateTools: () -> Unit,
        onNavigateVoiceCall: () -> Unit,
        onNavigateAiFamilyCreation: (String) -> Unit
    ) -> Unit,
    /** debug 页内容由 app 注入 */
    debugContent: @Composable () -> Unit,
    debugTasksContent: @Composable () -> Unit,
    debugMmkvContent: @Composable () -> Unit,
    debugWxMiniProgramContent: @Composable () -> Unit
) {
    // navigateBack is used only by the creation screen; the Boolean returned by popBackStack is
    // dropped because the lambda is typed as returning Unit. exitCreation notifies the host first
    // and then pops to "ai_family" with inclusive = false, so every creation step above it is
    // removed and the AI family page stays on top. showRole reads "roleId" from the
    // savedStateHandle of the entry that is current when it runs, which is the avatar step, before
    // popping. Popping first would discard that entry, and -1 is used when no id was stored.
    val navigateBack: () -> Unit = { navController.popBackStack() }

    // 退出 AI 陪伴创建流程
    val exitCreation: () -> Unit = {
        onAiFamilyCreationExit()
        navController.popBackStack("ai_family", inclusive = false)
    }

    // 创建完成：回到 AI 陪伴页并展示角色
    val showRole: () -> Unit = {
        val roleId = navController.currentBackStackEntry?.savedStateHandle?.get<Long>("roleId") ?: -1L
        navController.popBackStack("ai_family", inclusive = false)
        onShowAiFamilyRole(roleId)
    }

    // The debug, tasks, MMKV and mini-program pages render content injected by the host; the
    // remaining debug screens below are built here and go back by popping.
    composable("debug") {
        debugContent()
    }


    composable("debug/tts") {
        TestTtsHttpScreen(onBack = { navController.popBackStack(); })
    }
    composable("debug/voice-lottie") {
        VoiceLottieDemoScreen()
    }
    composable("debug/ai-family-voice") {
        AiFamilyVoiceTestScreen(onBack = { navController.popBackStack(); })
    }

    composable("debug/push-ids") {
        DebugPushIdsScreen(onBack = { navController.popBackStack() })
    }
    composable("debug/tasks") {
        debugTasksContent()
    }

    composable("debug/mmkv") {
        debugMmkvContent()
    }

    composable("debug/wx-miniprogram") {
        debugWxMiniProgramContent()
    }

    // AI陪伴流程页面
    composable("ai_family") {
        // onNavigateToChat picks one of three targets. A userGender of 0 means no gender has been
        // chosen yet, so it opens the guide single-top. With a gender set and roleVal 42, the host
        // shows role 42. With a gender set and roleVal -1, it opens the appearance step for the
        // given relation. onActivate ignores its relation and always pushes the guide.
        AiAccompanimentScreen(
            onBack = { navController.popBackStack() },
            onActivate = { relation -> navController.navigate("ai_family_guide") },
            onNavigateToChat = { relation, roleVal, userGender  ->

                if (userGender != 0L) {
                    // -1 is the same value showRole falls back to when no roleId was saved.
                    if (roleVal != -1L) {
                        // user已创建AI员工
                        onShowAiFamilyRole(roleVal)
                    } else {
                        // userGender 已选 但 roleId 未创建
                        // 跳到选择 AI员工 关系的页面
                        navController.navigate(NavRoute.aiFamilyAppearance(relation))
                    }
                } else {
                    // userGender 未选
                    // 跳到选择AI关系的指引性页面
                    navController.navigateSingleTopTo(NavRoute.AiFamilyGuide)
                }

            }


        )
    }
    // The guide always starts the appearance step with the fixed relation "AI员工", whatever
    // relation the AI family page held.
    composable("ai_family_guide") {
        AiFamilyGuideScreen(
            onBack = { navController.popBackStack() },
            onActivate =   {
                //跳到 创建 AI员工 入驻的页面
                navController.navigate(NavRoute.aiFamilyAppearance("AI员工"))
            }
        )
    }
    // A successful creation exits through exitCreation, so the host is notified and the stack
    // unwinds to "ai_family"; onNext continues to the customer-service step.
    composable("ai_family_creation") {
        AiFamilyCreationScreen(
            onBack = navigateBack,
            onNext = { navController.navigate("ai_family_customer_service") },
            onSuccess = exitCreation
        )
    }
    // The relation is a required String path segment, so NavRoute.aiFamilyAppearance must build
    // "ai_family_appearance/<relation>". Its next step is the name step.
    composable(
        route = "ai_family_appearance/{relation}",
        arguments = listOf(navArgument("relation") { type = NavType.StringType })
    ) { backStackEntry ->
        AiFamilyRoleCreationScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                //AI名称
                navController.navigate(NavRoute.AI_FAMILY_NAME)
            },
            onExit = exitCreation
        )
    }

    // The customer-service branch continues to the companion step, which in turn leads to the name
    // step.
    composable("ai_family_customer_service") {
        AiFamilyCustomerServiceScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                //关系选择
                //・情感陪伴：关系选择
                //・客户服务：头像创建   章程页
                navController.navigate(NavRoute.AI_FAMILY_COMPANION)
            },
            onExit = exitCreation
        )
    }

    composable("ai_family_name") {
        // The overlay controller is read from the composition local when this destination
        // composes. The two lambdas below capture it, so showLeaf goes to the controller provided
        // above this NavHost.
        val showOverlay = LocalCompositeNavOverlayController.current
        AiFamilyNameScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                //年龄选择
                navController.navigate(NavRoute.AI_FAMILY_AGE)
            },
            onExit = exitCreation,
            onShowCompositeToolbox = {
                showOverlay.showLeaf(CompositeLeafIds.AI_FAMILY_NAME_COMPOSITE_SERVICE)
            },
            onShowCompositeFamilyGuid = {
                showOverlay.showLeaf(CompositeLeafIds.AI_FAMILY_NAME_COMPOSITE_FAMILY)
            }
        )
    }
    // Back here does not pop. It pushes a new appearance entry with the fixed relation "AI员工", and
    // onNext ignores the chosen role and opens the name step.
    composable("ai_family_companion") {
        AiFamilyCompanionRoleScreen(
            onBack = { navController.navigate(NavRoute.aiFamilyAppearance("AI员工")) },
            onNext = { role ->
                //名称设置
                navController.navigate(NavRoute.AI_FAMILY_NAME)
            },
            onExit = exitCreation
        )
    }
    // The age step sits between the name and gender steps; exit unwinds to "ai_family" like the
    // other steps.
    composable("ai_family_age") {
        AiFamilyAgeScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                //选择性别
                navController.navigate(NavRoute.AI_FAMILY_GENDER)
            },
            onExit = exitCreation
        )
    }
    // The chosen gender is put into the voice route, whose segment is declared LongType, so the
    // value must parse as a Long for the route to match.
    composable("ai_family_gender") {
        AiFamilyGenderScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                //选择声音
                navController.navigate(NavRoute.aiFamilyVoice(it))
            },
            onExit = exitCreation
        )
    }
    // The voice step forwards both gender and voice to NavRoute.aiFamilyAvatar. The avatar route
    // declares only the videoUrl segment, so the string that helper builds has to fit
    // "ai_family_avatar/{videoUrl}".
    composable(
        route = "ai_family_voice/{gender}",
        arguments = listOf(navArgument("gender") { type = NavType.LongType })
    ) { backStackEntry ->
        AiFamilyVoiceScreen(
            onBack = { navController.popBackStack() },
            onNext = { gender, voice ->
                // 形象
                navController.navigate(NavRoute.aiFamilyAvatar(gender, voice))
            },
            onExit = exitCreation
        )
    }

    // This is the last creation step and offers no exit. onNext calls showRole, which reads the
    // saved roleId, unwinds to "ai_family" and asks the host to show the role.
    composable(
        route = "ai_family_avatar/{videoUrl}",
        arguments = listOf(navArgument("videoUrl") { type = NavType.StringType })
    ) { backStackEntry ->
        AiFamilyAvatarScreen(
            onBack = { navController.popBackStack() },
            onNext = {
                // 返回AI陪伴流程页面，显示形象icon和创建成功弹窗
                showRole()
            }
        )
    }


    // 登录页
    composable("login") {

        // The web-view callback opens the shared "webview" route single-top with the title and URL
        // supplied by the login screen.
        LoginScreen(
            onLoginSuccess = {
                // 登录成功，跳转到首页
                navController.navigate(NavRoute.HOME) {
                    // Removing LOGIN inclusively takes the login page off the stack, so back from
                    // home cannot return to it.
                    popUpTo(NavRoute.LOGIN) { inclusive = true }
                }
            },
            onNavigateToWebView = { title, url ->
                navController.navigateSingleTopTo(
                    NavRoute.webView(title = title, url = url)
                )
            }

        )
    }

    // Web 容器（任意外部 URL 走这里）
    composable(
        route = "webview?title={title}&url={url}",
        arguments = listOf(
            navArgument("title") {
                // Both query parameters default to "", so a route such as "webview" with no query
                // still matches.
                type = NavType.StringType
                defaultValue = ""
            },
            navArgument("url") {
                type = NavType.StringType
                defaultValue = ""
            }

        )
    ) {
        // The page receives no arguments directly; only its back action is wired, through
        // navigateUpOrPopBackStack like the other content pages.
        WebViewPage(
            onBack = { navController.navigateUpOrPopBackStack() }
        )
    }

    // WebView 详情页
    composable(
        route = "webview_content?title={title}&contentId={contentId}",
        arguments = listOf(
            navArgument("title") {
                // The title and contentId default to "" when the query omits them, mirroring the
                // plain web-view route.
                type = NavType.StringType
                defaultValue = ""
            }, navArgument("contentId") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) {
        WebViewDetailPage(
            onBack = { navController.navigateUpOrPopBackStack() }

        )
    }

    // 首页 Tab（主页面）
    composable("home") {
        // The arguments are positional and must follow the order of homeContent's parameter list:
        // scan, settings, tools, voice call, then AI family creation. The last one pushes whatever
        // NavRoute.home(cmd) builds without single-top, so repeated calls stack new entries.
        homeContent(
            onScanClick,
            { navController.navigateSingleTopTo(NavRoute.SETTINGS) },
            { navController.navigateSingleTopTo(NavRoute.TOOLS) },
            { navController.navigateSingleTopTo(NavRoute.VOICE_CALL) },
            { cmd ->
                    navController.navigate(
                        NavRoute.home(cmd)
                    )
            }
        )
    }

    // 语聊页（全屏）
    composable("voice_call") {
        // Full-screen voice chat; back simply pops.
        VoiceCallScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // 工具箱
    composable("toolbox") {
        // onSettle forwards the price in cents as the product route's query parameter, and web
        // links open through the shared web-view route single-top.
        ToolboxMainScreen(
            onBack = { navController.popBackStack() },
            openWebView = { t, u ->
                navController.navigateSingleTopTo(
                    NavRoute.webView(
                        title = t,
                        url = u
                    )
                )
            },
            onSettle = { productId, onlineDiscountPriceCents ->
                navController.navigateSingleTopTo(
                    NavRoute.toolboxProduct(
                        productId,
                        onlineDiscountPriceCents = onlineDiscountPriceCents
                    )
                )
            }
        )
    }

    // onlineDiscountPrice is an optional Long query parameter. "toolbox/product/p1" yields -1, and
    // "toolbox/product/p1?onlineDiscountPrice=1990" yields 1990. Paying opens the order detail for
    // the returned orderId.
    composable(
        route = "toolbox/product/{productId}?onlineDiscountPrice={onlineDiscountPrice}",
        arguments = listOf(
            navArgument("productId") { type = NavType.StringType },
            navArgument("onlineDiscountPrice") {
                type = NavType.LongType
                defaultValue = -1L
            }
        )
    ) { backStackEntry ->
        ToolboxProductDetailScreen(
            onBack = { navController.popBackStack() },
            onPay = { orderId->
                navController.navigateSingleTopTo(
                    NavRoute.toolboxOrder(orderId)
                )
            }
        )
    }

    // productId is a required path segment, so this route only matches when an id is present.
    composable(
        route = "toolbox/confirm/{productId}",
        arguments = listOf(
            navArgument("productId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        ToolboxOrderConfirmScreen(
            onBack = { navController.popBackStack() },
            onToPayment = { _, _ -> }
        )
    }

    // Each list action opens its target single-top, keyed by orderId, so tapping the same action
    // repeatedly does not stack duplicate pages.
    composable("toolbox/orders") {
        ToolboxOrderListScreen(
            onBack = { navController.navigateUpOrPopBackStack() },
            onOrderDetail = { orderId ->
                navController.navigateSingleTopTo(NavRoute.toolboxOrder(orderId))
            },
            onRefund = { orderId ->
                navController.navigateSingleTopTo(NavRoute.toolboxRefund(orderId))
            },
            onRefundDetail = { orderId ->
                navController.navigateSingleTopTo(NavRoute.toolboxRefundDetail(orderId))
            }
        )
    }

    // The orderId is read here and passed explicitly, with "" used if the entry has no arguments
    // bundle.
    composable(
        route = "toolbox/payment_result/{orderId}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        ToolboxPaymentSuccessScreen(
            onBack = { navController.popBackStack() },
            orderId = backStackEntry.arguments?.getString("orderId") ?: ""
        )
    }

    // From order detail the refund form opens single-top for the same orderId.
    composable(
        route = "toolbox/order/{orderId}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        ToolboxOrderDetailScreen(
            onBack = { navController.popBackStack() },
            onRefund = { orderId ->
                navController.navigateSingleTopTo(NavRoute.toolboxRefund(orderId))
            }
        )
    }

    // The refund form is reached from the order list or the order detail; it receives only its
    // back and submit callbacks.
    composable(
        route = "toolbox/refund/{orderId}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        ToolboxApplyRefundScreen(
            onBack = { navController.popBackStack() },
            onSubmitted = {
                navController.navigateSingleTopTo("toolbox/orders") {
                    // Popping "toolbox/orders" inclusively removes the existing list and
                    // everything above it, such as order detail and the refund form, before a
                    // fresh list is pushed. Back from the new list therefore does not return to
                    // the submitted form.
                    popUpTo("toolbox/orders") { inclusive = true }
                }
            }
        )
    }

    // Read-only refund detail; back pops.
    composable(
        route = "toolbox/refund_detail/{orderId}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        ToolboxRefundDetailScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // 扫码页
    composable("scan_qr") {
        // The scanned action goes straight to the host callback; this destination does not
        // navigate on a result.
        ScanQRScreen(
            onBack = {  navController.navigateUpOrPopBackStack() },
            onResult = { action -> onScanActionScanned(action) }
        )
    }

    // 设置页
    composable("settings") {
        // The settings sheet gets a generic navigate that accepts any route string and always
        // opens it single-top.
        BottomSheetSettingsScreen(
            navigateUpOrPopBackStack = { navController.navigateUpOrPopBackStack() },
            navigate = { navController.navigateSingleTopTo(it) }
        )
    }

    // 设置-客户服务页
    composable("customer_service") {
        // The complaint callback ignores its two arguments and always opens the same complaint
        // form.
        CustomerServiceScreen(
            onBack = { navController.navigateUpOrPopBackStack() },
            onNavigateToMessageList = { filter ->
                navController.navigate(NavRoute.messageList(filter)) {
                    // launchSingleTop keeps a message list already on top from being pushed again
                    // with the same filter route.
                    launchSingleTop = true
                }
            },

            navigate2ComplaintSuggest = { b, s ->
                // 显示 ComplaintPage 表单页
                navController.navigateSingleTopTo(NavRoute.COMPLAINT)
            }
        )
    }

    // 设置-投诉页
    composable("complaint") {
        // isManual is always true from this route.
        ComplaintPage(
            onBack = { navController.navigateUpOrPopBackStack() },
            onReturnToEntry = {
                navController.navigate(NavRoute.CUSTOMER_SERVICE) {
                    // Together with the popUpTo below, this removes the existing customer-service
                    // entry and the complaint page above it, then pushes one fresh
                    // customer-service entry.
                    launchSingleTop = true
                    popUpTo(NavRoute.CUSTOMER_SERVICE) { inclusive = true }
                }
            },
            isManual = true
        )
    }

    // 频道二维码页
    composable("channel_code") {
        // Scanning uses a plain navigate to SCAN_QR, while web links use single-top.
        ChannelCodePage(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToScanScreen = { navController.navigate(NavRoute.SCAN_QR) },
            navigateToWebView = { t, url ->
                navController.navigateSingleTopTo(NavRoute.webView(t, url))
            }
        )
    }

    // 频道二维码扫码页（用于扫描频道码图片）
    composable("channel_code_scan") {
        // On success it pushes the channel-code route with the scanned content and the current
        // time in milliseconds. Two scans of the same content therefore still produce different
        // arguments.
        ChannelCodeScanScreen(
            onBack = { navController.navigateUpOrPopBackStack() },
            onResult = { content ->
                // 扫码成功，跳回频道码页面
                navController.navigate(
                    NavRoute.channelCode(
                        scannedContent = content,
                        scanEventTimestampMs = System.currentTimeMillis()
                    )
                ) {
                    // Popping to HOME, not inclusive, clears the old channel-code page and this
                    // scan page, so back from the new channel-code page lands on home.
                    popUpTo(NavRoute.HOME) { inclusive = false }
                }
            }
        )
    }

    // 设置-个人信息页
    composable("profile_info") {
        // Mirrors the settings sheet: a generic single-top navigate plus navigateUpOrPopBackStack
        // for back.
        BottomSheetProfileInfoScreen(
            navigateUpOrPopBackStack = { navController.navigateUpOrPopBackStack() },
            navigate = { navController.navigateSingleTopTo(it) }
        )
    }

    // 时光记录相册页
    composable("moment_album/{albumId}") {
        // The albumId segment is part of the pattern but has no declared argument type here; the
        // page is given only its back action.
        MomentsAlbumPage(
            onBack = { navController.navigateUpOrPopBackStack() }
        )
    }

    // Image preview here calls NavRoute.timeRecordImage without fromMoment, so that helper's
    // default applies. The time-record pages below pass false explicitly.
    composable("moments") {
        MomentsPage(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToWebView = { t, url ->
                navController.navigateSingleTopTo(NavRoute.webView(title = t, url = url))
            },
            navigateToAlbum = {
                navController.navigateSingleTopTo(NavRoute.MOMENT_ALBUM)
            },
            navigateToVideoFeed = { initialItemKey ->
                navController.navigateSingleTopTo(NavRoute.timeRecordVideo(initialItemKey))
            },
            navigateToVideoFeedWithContext = { route ->
                navController.navigateSingleTopTo(route)
            },
            navigateToImagePreview = { initialItemKey, initialImageIndex ->
                navController.navigateSingleTopTo(
                    NavRoute.timeRecordImage(
                        initialItemKey = initialItemKey,
                        initialImageIndex = initialImageIndex
                    )
                )
            }
        )
    }

    // 时光记录页
    composable("time_record") {
        // The time-record page and the video route share TimeRecordVideoUi with identical
        // callbacks; this entry simply has no item key in its route.
        TimeRecordVideoUi(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToAlbum = { navController.navigateSingleTopTo(NavRoute.TIME_RECORD_ALBUM) },
            navigateToVideoFeed = { initialItemKey ->
                navController.navigateSingleTopTo(NavRoute.timeRecordVideo(initialItemKey))
            },
            navigateToVideoFeedWithContext = { route ->
                navController.navigateSingleTopTo(route)
            },
            navigateToImagePreview = { initialItemKey, initialImageIndex ->
                navController.navigateSingleTopTo(
                    NavRoute.timeRecordImage(
                        initialItemKey = initialItemKey,
                        initialImageIndex = initialImageIndex,
                        fromMoment = false
                    )
                )
            }
        )
    }
    // time_record_item_key is a required segment that selects the item the feed opens on.
    composable(
        route = "time_record/video/{time_record_item_key}",
        arguments = listOf(
            navArgument("time_record_item_key") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        TimeRecordVideoUi(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToAlbum = { navController.navigateSingleTopTo(NavRoute.TIME_RECORD_ALBUM) },
            navigateToVideoFeed = { key ->
                navController.navigateSingleTopTo(NavRoute.timeRecordVideo(key))
            },
            navigateToVideoFeedWithContext = { route ->
                navController.navigateSingleTopTo(route)
            },
            navigateToImagePreview = { initialItemKey, initialImageIndex ->
                navController.navigateSingleTopTo(
                    NavRoute.timeRecordImage(
                        initialItemKey = initialItemKey,
                        initialImageIndex = initialImageIndex,
                        fromMoment = false
                    )
                )
            }
        )
    }

    // 时光记录图片页
    composable(
        route = "time_record/image/{time_record_item_key}?time_record_image_index={time_record_image_index}",
        arguments = listOf(
            navArgument("time_record_item_key") { type = NavType.StringType },
            navArgument("time_record_image_index") {
                // The image index is an optional Int query parameter. "time_record/image/k" opens
                // image 0, and "...?time_record_image_index=2" opens image 2.
                type = NavType.IntType
                // The parent route is fixed to TIME_RECORD. Its video callback drops the
                // fromMoment flag and forwards only the key, while image preview passes fromMoment
                // through.
                defaultValue = 0
            }
        )
    ) { backStackEntry ->

        TimeRecordImageMediaUi(
            onBack = { navController.navigateUpOrPopBackStack() },

            navigateToAlbum = { navController.navigateSingleTopTo(NavRoute.TIME_RECORD_ALBUM) },
            parentRouteForItem = NavRoute.TIME_RECORD,
            navigateToVideoFeed = { key, fromMoment ->
                navController.navigateSingleTopTo(NavRoute.timeRecordVideo(key))
            },
            navigateToVideoFeedWithContext = { route ->
                navController.navigateSingleTopTo(route)
            },
            navigateToImagePreview = { initialItemKey, initialImageIndex, fromMoment ->
                navController.navigateSingleTopTo(
                    NavRoute.timeRecordImage(
                        initialItemKey = initialItemKey,
                        initialImageIndex = initialImageIndex,
                        fromMoment = fromMoment
                    )
                )
            },
        )

    }


    // 赛事 / 详情页
    composable("event_center_v2") {
        // Both callbacks push their match route with launchSingleTop, so a page already on top is
        // not duplicated.
        EventCenterScreenV2(
            onBack = { navController.popBackStack() },
            onNavigateToeamScoreRanking = { matchId ->
                navController.navigate(NavRoute.teamScoreRanking(matchId)) {
                    launchSingleTop = true
                }
            },
            onNavigateToMatchDetail = { matchId ->
                navController.navigate(NavRoute.matchDetail(matchId)) {
                    launchSingleTop = true
                }
            }
        )
    }

    // matchId is read from the path and passed explicitly, with "" used when the arguments bundle
    // is missing.
    composable(
        route = "team_score_ranking/{matchId}",
        arguments = listOf(navArgument("matchId") { type = NavType.StringType })
    ) { backStackEntry ->
        val matchId = backStackEntry.arguments?.getString("matchId") ?: ""
        // Match detail and web links from the ranking both use launchSingleTop.
        TeamScoreRankingScreen(
            matchId = matchId,
            onBack = { navController.popBackStack() },
            onNavigateToMatchDetail = { detailMatchId ->
                navController.navigate(NavRoute.matchDetail(detailMatchId)) {
                    launchSingleTop = true
                }
            },
            navigateToWebView = { title, url ->
                navController.navigate(NavRoute.webView(title, url)) {
                    launchSingleTop = true
                }
            }
        )
    }

    // Same matchId extraction as the ranking page.
    composable(
        route = "match_detail/{matchId}",
        arguments = listOf(navArgument("matchId") { type = NavType.StringType })
    ) { backStackEntry ->
        val matchId = backStackEntry.arguments?.getString("matchId") ?: ""
        MatchDetailScreen(
            matchId = matchId,
            onBack = { navController.popBackStack() }
        )
    }

    // Registration appends the title as a query parameter after URLEncoder.encode with UTF-8, so a
    // title "A B" becomes "A+B" and reserved characters cannot break the route.
    composable(
        route = "activity_detail/{activityId}",
        arguments = listOf(navArgument("activityId") { type = NavType.StringType })
    ) { backStackEntry ->
        ActivityDetailScreenHost(
            activityId = backStackEntry.arguments?.getString("activityId") ?: "",
            onBack = { navController.popBackStack() },
            onNavigateToRegister = { activityId, title ->
                val encodedTitle = java.net.URLEncoder.encode(title, "UTF-8")
                navController.navigate("activity_register/$activityId?title=$encodedTitle")
            },
            navigateToRecords = {
                navController.navigate(NavRoute.ACTIVITYRECORDS) {
                    // Popping to HOME, not inclusive, clears everything above home, so back from
                    // the records page returns home.
                    launchSingleTop = true
                    // 返回时回到 HOME
                    popUpTo(NavRoute.HOME) { inclusive = false }
                }
            }
        )
    }

    // The activityId and title are read from this entry's arguments, each with "" as the fallback.
    composable(
        route = "activity_register/{activityId}?title={title}",
        arguments = listOf(
            navArgument("activityId") { type = NavType.StringType },
            navArgument("title") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        ActivityRegisterScreen(
            activityId = backStackEntry.arguments?.getString("activityId") ?: "",
            activityTitle = backStackEntry.arguments?.getString("title") ?: "",
            onBack = { navController.popBackStack() },
            onRegisterSuccess = {
                navController.popBackStack()
                // 通知上一页刷新报名状态
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "refreshActivityDetail",
                    true
                )
            }

        )
    }

    // Detail opens with launchSingleTop.
    composable("activity_records") {
        ActivityRecordsScreen(
            onBack = { navController.popBackStack() },
            onNavigateToActivityDetail = { activityId ->
                navController.navigate(NavRoute.activityDetail(activityId)) {
                    launchSingleTop = true
                }
            }
        )
    }

    // 健康页
    composable(
        route = "health?scrollToConsult={scrollToConsult}",
        arguments = listOf(
            navArgument("scrollToConsult") {
                // The flag travels as a String rather than a Boolean and defaults to "false" when
                // the query is omitted.
                type = NavType.StringType
                defaultValue = "false"
            }
        )
    ) {
        // Only the exact text "true" turns scrolling on; "1", "TRUE" or the default all give
        // false.
        val scrollToConsult = it.arguments?.getString("scrollToConsult") == "true"
        // Contact opens customer service, and the report callbacks open the upload and analysis
        // routes single-top.
        HealthPage(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToWebView = { t, url ->
                navController.navigateSingleTopTo(NavRoute.webView(title = t, url = url))
            },
            navigateToProduct = { _ -> },
            navigateToContact = {
                // 跳转到客户服务页面
                navController.navigateSingleTopTo(NavRoute.CUSTOMER_SERVICE)
            },
            navigateToHealthReportUpload = {
                navController.navigateSingleTopTo(NavRoute.HEALTH_REPORT_UPLOAD)
            },
            navigateToHealthReportAnalysis = {
                navController.navigateSingleTopTo(NavRoute.HEALTH_REPORT_ANALYSIS)
            },
            scrollToConsult = scrollToConsult
        )
    }

    // 消息中心列表页面
    composable(
        route = "message_list?filter={filter}",
        arguments = listOf(
            navArgument("filter") {
                // The list shows the "all" filter when opened without a query, as in
                // "message_list".
                type = NavType.StringType
                defaultValue = "all"
            }
        )
    ) { backStackEntry ->
        MessageStation(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToWebView = { t, url ->
                navController.navigateSingleTopTo(NavRoute.webView(title = t, url = url))
            },
            onMessageDetailNavigation = { messageId ->
                navController.navigate(NavRoute.messageDetail(messageId)) {
                    // launchSingleTop avoids stacking a second detail entry with the same message
                    // route on top.
                    launchSingleTop = true
                }
            },
            onRestoreHeaderUiState = {

            }
        )
    }

    // 消息中心详情页面
    composable(
        route = "message_detail/{messageId}",
        arguments = listOf(
            navArgument("messageId") {
                // messageId defaults to "" and is passed as a nullable String straight from the
                // bundle.
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        MessageDetailScreen(
            messageId = backStackEntry.arguments?.getString("messageId"),
            onBack = { navController.navigateUpOrPopBackStack() }
        )
    }

    // 健康报告分析页面
    composable("health_report_analysis") {
        // The analysis page links to upload, progress and detail, with the last two keyed by
        // reportId.
        HealthReportAnalysisScreen(
            onBack = { navController.navigateUpOrPopBackStack() },
            navigateToReportUpload = {
                navController.navigateSingleTopTo(NavRoute.HEALTH_REPORT_UPLOAD)
            },
            navigateToReportAnalysisProgress = { reportId ->
                navController.navigateSingleTopTo(NavRoute.healthReportAnalysisProgress(reportId))
            },
            navigateToReportAnalysisDetail = { reportId ->
                navController.navigateSingleTopTo(NavRoute.healthReportAnalysisDetail(reportId))
            }
        )
    }

    // 健康报告上传页面
    composable("health_report_upload") {
        // Once a report is analysed after upload, its progress page opens single-top with the
        // report's id.
        HealthReportUploadScreen(
            onBack = { navController.navigateUpOrPopBackStack() },
            onAnalyzeReport = { reportId ->
                navController.navigateSingleTopTo(NavRoute.healthReportAnalysisProgress(reportId))
            }
        )
    }

    // 健康报告分析进度页面
    composable(
        route = "health_report_analysis_progress?reportId={reportId}",
        arguments = listOf(
            navArgument("reportId") {
                // reportId is optional and defaults to ""; it is read below and passed explicitly.
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        val reportId = backStackEntry.arguments?.getString("reportId") ?: ""
        // From progress, viewing details opens the detail route for the id the screen reports.
        HealthReportAnalysisProgressScreen(
            reportId = reportId,
            onBack = { navController.navigateUpOrPopBackStack() },
            onViewDetails = { detailReportId ->
                navController.navigateSingleTopTo(NavRoute.healthReportAnalysisDetail(detailReportId))
            }
        )
    }

    // 健康报告分析详情页面
    composable(
        route = "health_report_analysis_detail?reportId={reportId}",
        arguments = listOf(
            navArgument("reportId") {
                // Same optional reportId with a "" default as the progress route.
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        val reportId = backStackEntry.arguments?.getString("reportId") ?: ""
        // Detail and progress can open each other back and forth, each time single-top and keyed
        // by reportId.
        HealthReportAnalysisDetailScreen(
            reportId = reportId,
            onBack = { navController.navigateUpOrPopBackStack() },
            onNavigateToProgress = { progressReportId ->
                navController.navigateSingleTopTo(
                    NavRoute.healthReportAnalysisProgress(
                        progressReportId
                    )
                )
            }
        )
    }
}
