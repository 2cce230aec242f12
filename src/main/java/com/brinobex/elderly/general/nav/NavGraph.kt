/*
 * Navigation helpers for the AI family creation flow on a NavHostController. Whether creation
 * began from the list is stored once in the creation entry's saved state, and a persisted value
 * from AiFamilyCreationStore takes priority over it. These inputs decide whether the flow returns
 * to the list or to home. Returning first tries to pop back to the route and navigates fresh only
 * if the pop fails. A login-flow flag is copied onto each new avatar preview entry.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.ui.scan.ScanAction

private const val SHOP_SUCCESS_ORDER_KEY = "shop_success_order"

private const val SHOP_REFUND_PREVIEW_KEY = "shop_refund_preview"

private const val EVENT_CENTER_REFRESH_AFTER_REGISTER = "event_center_refresh_after_register"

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
            popUpTo(graph.startDestinationId) { inclusive = false }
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
