/*
 * The home route: the digital-role stage over the home background, the conversation (live turns,
 * history on demand, the waiting bubble) above the hold-to-talk button, the bottom actions (scan,
 * settings, events, health, toolbox, messages, time record with its update badge, AI family with
 * its highlight, voice call), the guide overlay that login asks for, the daily update check with
 * its dialog, and a hidden long press on the title that opens the debug hub. It also collects the
 * view model's one-off effects (messages, navigation, parked permission requests), tells it when
 * home is visible for reminders, and hands it the login welcome.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.nav.AppRoutes
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.ui.appupdate.AppUpdateCheckSource
import com.brinobex.elderly.general.ui.appupdate.AppUpdateDialogHost
import com.brinobex.elderly.general.ui.appupdate.AppUpdateManager
import com.brinobex.elderly.general.ui.home.component.DigitalRoleVideoStage
import com.brinobex.elderly.general.ui.home.component.HoldToTalkButton
import com.brinobex.elderly.multimodal.ConversationMessage
import kotlinx.coroutines.delay

/** The home page waits this long after coming up before its daily update check. */
private const val HOME_UPDATE_CHECK_DELAY_MS = 2_000L

/**
 * The route does not navigate on its own. Taps and view-model effects reach the caller through the
 * lambdas and onNavigate, and all conversation and role data comes from vm.uiState.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeRoute(
    onDebugClick: () -> Unit,
    onScanClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onEventsClick: () -> Unit,
    onHealthClick: () -> Unit,
    onNavigate: (String) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by vm.uiState.collectAsStateWithLifecycle()
    // This slot holds at most one parked permission request. HomeEffectCollector gets it along
    // with onNavigate.
    val pendingPermission = remember { mutableStateOf<HomeEffect.RequestPermission?>(null) }
    // The collector is keyed on vm, so it runs as long as the route is composed and restarts only
    // with another view model.
    LaunchedEffect(vm) { vm.effects.collect(HomeEffectCollector(onNavigate, pendingPermission)) }
    // While a request is parked, a requester for its permission is composed. Its answer completes
    // request.result, and clearing the slot afterwards removes the requester from composition.
    pendingPermission.value?.let { request ->
        val requester = PermissionUtils.rememberRequest(request.permission) { granted ->
            request.result.complete(granted)
            pendingPermission.value = null
        }
        // The effect is keyed on the request, so recomposition does not ask again. It starts once
        // per parked request.
        LaunchedEffect(request) { ResumePermissionRequest(requester, pendingPermission)() }
    }
    // The disposer is given the slot and runs when the route leaves composition or vm changes.
    DisposableEffect(vm) { PendingPermissionDisposer(pendingPermission) }

    // Home back in front is no longer in the background; pausing or leaving it hides reminders.
    LifecycleResumeEffect(vm) {
        // This runs on every resume. ReminderVisibilityEffect provides the pause-or-dispose
        // result.
        vm.isAppInBackground = false
        ReminderVisibilityEffect(this, vm)
    }
    DisposableEffect(vm) { ReminderHomeStoppedDisposer(vm) }
    LaunchedEffect(vm) { observePendingLoginWelcome(vm) }
    // Roles, guide and badges on every visit, then the roles again on each five-minute boundary.
    LaunchedEffect(vm) {
        // onHomeShown runs each time the route enters composition. The loop is cancelled at its
        // delay when the route leaves, and every refresh bypasses the cache.
        vm.onHomeShown()
        while (true) {
            delay(DigitalRoleRefreshSchedule.delayUntilNext(System.currentTimeMillis()))
            vm.loadDigitalRoles(skipCache = true)
        }
    }
    // The check is keyed on Unit, so it runs once per entry into composition, with the 2-second
    // wait passed to checkForUpdate.
    LaunchedEffect(Unit) {
        AppUpdateManager.checkForUpdate(context, AppUpdateCheckSource.HomeAuto, HOME_UPDATE_CHECK_DELAY_MS)
    }

    // These flags use plain remember, so they reset when the route leaves composition or the
    // activity is recreated.
    var conversationVisible by remember { mutableStateOf(true) }
    var isHistoryVisible by remember { mutableStateOf(false) }

    // The list is rebuilt on each recomposition, so the time-record and AI-family icons follow
    // their state flags. The nine actions fill the five-column grid as one row of 5 and one of 4.
    val actions = listOf(
        HomeBottomActionItem(R.drawable.ic_home_scan, R.string.home_scan) to onScanClick,
        HomeBottomActionItem(R.drawable.ic_home_settings, R.string.home_settings) to onSettingsClick,
        HomeBottomActionItem(R.drawable.ic_home_events, R.string.home_events) to onEventsClick,
        HomeBottomActionItem(R.drawable.ic_home_health, R.string.home_health) to onHealthClick,
        HomeBottomActionItem(R.drawable.ic_home_toolbox, R.string.home_toolbox) to { onNavigate(AppRoutes.TOOLBOX) },
        HomeBottomActionItem(R.drawable.ic_home_messages, R.string.home_messages) to { onNavigate(AppRoutes.MESSAGE_LIST) },
        HomeBottomActionItem(
            if (state.hasMemoriesUpdate) R.drawable.ic_home_timerecord_update else R.drawable.ic_home_record,
            R.string.home_time_record,
        ) to { onNavigate(AppRoutes.TIME_RECORD) },
        HomeBottomActionItem(
            if (state.hasAiFamilyHighlight) R.drawable.ic_home_aifamily_highlight else R.drawable.ic_home_family,
            R.string.home_ai_family,
        ) to { onNavigate(AppRoutes.AI_FAMILY) },
        HomeBottomActionItem(R.drawable.ic_home_phone, R.string.home_voice_call) to { onNavigate(AppRoutes.VOICE_CALL) },
    )
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.home_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Role video is paused while history is open or while the user holds to talk.
        DigitalRoleVideoStage(
            roles = state.digitalRoles,
            selectedRoleIndex = state.selectedRoleIndex,
            sceneIndexes = state.sceneIndexes,
            isVideoPageActive = !isHistoryVisible && !state.isPressingToTalk,
            onRolePageSettled = vm::onRolePageSettled,
            onSceneIndexChanged = vm::onSceneIndexChanged,
            onShowSceneOpening = vm::showSceneOpening,
            modifier = Modifier.fillMaxSize(),
        )
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            // The empty onClick means a short tap does nothing; only a long press opens the debug
            // hub.
            Text(
                text = stringResource(R.string.app_name),
                fontSize = 28.sp,
                color = Color.White,
                modifier = Modifier.padding(20.dp).combinedClickable(onClick = {}, onLongClick = onDebugClick),
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // History is loaded each time it opens, not when it closes.
                HomeActionIcon(
                    drawableRes = if (isHistoryVisible) R.drawable.ic_home_history_back else R.drawable.ic_home_history,
                    labelRes = if (isHistoryVisible) R.string.home_back else R.string.home_history,
                    onClick = { isHistoryVisible = !isHistoryVisible; if (isHistoryVisible) vm.loadHistory() },
                )
                HomeActionIcon(
                    drawableRes = R.drawable.ic_home_toggle_conversation,
                    labelRes = if (conversationVisible) R.string.home_hide_conversation else R.string.home_show_conversation,
                    onClick = { conversationVisible = !conversationVisible },
                )
            }
            // Opening history shows the list even when the conversation is hidden, at 320 dp
            // instead of 180 dp.
            if (conversationVisible || isHistoryVisible) {
                HomeConversationList(
                    state = state,
                    isHistoryVisible = isHistoryVisible,
                    onMessageClick = { message, _ -> vm.onMessageClick(message) },
                    modifier = Modifier.fillMaxWidth().height(if (isHistoryVisible) 320.dp else 180.dp),
                )
            }
            // onPermissionGranted does nothing here.
            HoldToTalkButton(
                modelResponseVersion = state.modelResponseVersion,
                connectionState = state.connectionState,
                onPermissionGranted = {},
                onStartRecording = vm::startRecording,
                onStopRecording = vm::stopRecording,
                onCancelRecording = vm::cancelRecording,
                // The button's own column gives 132/180 of this height to its prompt and the rest to the button.
                modifier = Modifier.fillMaxWidth().height(150.dp).padding(horizontal = 16.dp),
            )
            LazyVerticalGrid(columns = GridCells.Fixed(5), modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                items(actions) { (item, onClick) ->
                    HomeActionIcon(item.drawableRes, item.labelRes, onClick)
                }
            }
        }
        // The guide overlay and the update dialog come last in the Box, so they are drawn over the
        // stage and the controls.
        HomeGuideOverlay(visible = state.showHomeGuide, onConfirmed = vm::dismissHomeGuide)
        AppUpdateDialogHost()
    }
}

/** One action: its art above its label, the two one tap target. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeActionIcon(drawableRes: Int, labelRes: Int, onClick: () -> Unit) {
    // Only onClick is set, so this behaves as a plain clickable.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(4.dp).combinedClickable(onClick = onClick),
    ) {
        Image(painterResource(drawableRes), contentDescription = null, modifier = Modifier.size(48.dp))
        Text(stringResource(labelRes), fontSize = 16.sp, color = Color.White)
    }
}

/**
 * The conversation: with history shown, the loaded history above the live turns (the spinner while
 * a page loads); the login welcome while it stands; the waiting bubble while a reply is awaited.
 */
@Composable
private fun HomeConversationList(
    state: HomeUiState,
    isHistoryVisible: Boolean,
    onMessageClick: (ConversationMessage, androidx.compose.ui.geometry.Rect?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order is history (when shown), then live messages, then the welcome, then the reply in
    // progress. Every entry must be a ConversationMessage with an id that is unique across both
    // lists, or the key cast or the lazy list throws.
    val messages: List<Any?> = buildList {
        if (isHistoryVisible) addAll(state.historyMessages)
        addAll(state.messages)
        state.transientWelcomeMessage?.let(::add)
        state.currentAssistantMessage?.let(::add)
    }
    val listState = rememberLazyListState()
    // This reruns when the count or the waiting flag changes, and does nothing while the list is
    // empty.
    LaunchedEffect(messages.size, state.isAwaitingModelResponse) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    val itemContent = ConversationItemContent(messages, isHistoryVisible, state.playbackMessageId, state.playbackState, onMessageClick)
    // Arrangement.Bottom keeps a short conversation down against the talk button.
    LazyColumn(state = listState, modifier = modifier, verticalArrangement = Arrangement.Bottom) {
        if (isHistoryVisible && state.isHistoryLoading) {
            // The singletons' composableLambdaInstance values can't be cast to item content with this
            // Compose runtime, so the list draws their two items itself.
            item(key = "history-loading") {
                Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    androidx.compose.material3.CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                }
            }
        }
        // The content type follows the role, so composed slots are reused only between messages of
        // the same role.
        items(
            count = messages.size,
            key = { index -> (messages[index] as ConversationMessage).id },
            contentType = ItemContentTypeAt({ (it as ConversationMessage).role }, messages),
        ) { index -> itemContent(this, index) }
        // The waiting bubble is the last item, after every message.
        if (state.isAwaitingModelResponse) {
            item(key = "model-loading") {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), contentAlignment = Alignment.CenterStart) {
                    ModelResponseLoadingBubble(modifier = Modifier.fillMaxWidth(0.61f))
                }
            }
        }
    }
}
