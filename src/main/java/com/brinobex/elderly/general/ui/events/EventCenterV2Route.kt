/*
 * Shows an event-center feed built from one view model and submits activity registrations through
 * a second view model. Feed state passes through buildEventCenterUiState into EventCenterV2Screen.
 * Card taps either navigate away or open a risk disclosure sheet on this screen. The local
 * pendingRegistrationId joins the two view models: a register tap sets it, it drives the sheet,
 * and a success or a dismissal clears it.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.blankj.utilcode.util.ToastUtils

@Composable
fun EventCenterV2Route(
    onBackClick: () -> Unit,
    onBannerAlbumClick: () -> Unit,
    onRegistrationRecordClick: () -> Unit,
    onMatchRankingClick: (Int) -> Unit,
    onMatchClick: (Int) -> Unit,
    onActivityClick: (Int) -> Unit,
    onActivityRegisterClick: (Int) -> Unit,
    refreshOnResume: Boolean = false,
    onRefreshOnResumeConsumed: () -> Unit = {},
    feedViewModel: EventCenterV2ViewModel = viewModel(),
    activityViewModel: ActivityViewModel = viewModel(),
) {
    val feedState by feedViewModel.uiState.collectAsState()
    val activityState by activityViewModel.uiState.collectAsState()
    var pendingRegistrationId by remember { mutableStateOf<Int?>(null) }
    // Remembered per feed view model, so the resume handler and the screen keep the same lambda
    // across recompositions; every call forces a reload.
    val onRefresh = remember(feedViewModel) { { feedViewModel.load(forceRefresh = true) } }

    // Initial load is skipped when the resume handler is going to refresh anyway.
    LaunchedEffect(Unit) {
        if (!refreshOnResume) {
            feedViewModel.load()
        }
    }
    EventCenterRefreshOnResume(
        shouldRefresh = refreshOnResume,
        onConsumed = onRefreshOnResumeConsumed,
        onRefresh = onRefresh,
    )

    // Keyed on the success flag, so this runs each time the flag flips. When true it toasts,
    // closes the sheet, and clears both the message and the flag so a later success can trigger it
    // again, then reloads the feed.
    LaunchedEffect(activityState.registrationSucceeded) {
        if (activityState.registrationSucceeded) {
            ToastUtils.showShort("报名成功")
            pendingRegistrationId = null
            activityViewModel.clearMessage()
            activityViewModel.consumeRegistrationSuccess()
            onRefresh()
        }
    }

    // Errors are toasted only while the sheet is open and the attempt has not succeeded. Clearing
    // the message resets the key, so the same text shows again on the next failure.
    LaunchedEffect(activityState.message, pendingRegistrationId) {
        if (pendingRegistrationId != null &&
            !activityState.registrationSucceeded &&
            !activityState.message.isNullOrBlank()
        ) {
            ToastUtils.showShort(activityState.message)
            activityViewModel.clearMessage()
        }
    }

    val onItemClick = remember(onActivityClick, onMatchClick) {
        { item: EventCenterItem ->
            ActivityFeedStore.put(item.source)
            when (item.type) {
                EventCenterItemType.Activity -> onActivityClick(item.id)
                EventCenterItemType.Match -> onMatchClick(item.id)
            }
        }
    }

    // feedState is a key so the profile check reads the current user info rather than the value
    // captured when the lambda was first built.
    val onCardClick = remember(onActivityRegisterClick, onMatchRankingClick, onItemClick, feedState) {
        { card: EventCenterV2Card ->
            val item = card.item
            when (card.action) {
                EventCenterV2Action.Register -> {
                    ActivityFeedStore.put(item.source)
                    // A complete profile opens the sheet on this screen; otherwise the user goes
                    // to the registration screen, e.g. a card with id 7 calls
                    // onActivityRegisterClick(7).
                    if (hasCompleteRegistrationProfile(feedState.userInfo)) {
                        pendingRegistrationId = item.id
                    } else {
                        onActivityRegisterClick(item.id)
                    }
                }
                EventCenterV2Action.Ranking -> onMatchRankingClick(item.id)
                EventCenterV2Action.Detail -> onItemClick(item)
            }
        }
    }

    EventCenterV2Screen(
        state = buildEventCenterUiState(feedState.items, feedState.isLoading, feedState.errorMessage),
        onBackClick = onBackClick,
        onRegistrationRecordClick = onRegistrationRecordClick,
        onBannerAlbumClick = onBannerAlbumClick,
        onRetryClick = onRefresh,
        onItemClick = onItemClick,
        onItemActionClick = onCardClick,
        category = feedState.category,
        recommendationItems = buildEventCenterUiState(feedState.recommendations).items,
        onCategoryClick = feedViewModel::selectCategory,
    )

    // The sheet exists only while an id is pending. Dismissal is ignored during submission, so the
    // id stays set for the result effects above.
    pendingRegistrationId?.let { activityId ->
        RiskDisclosureSheet(
            isSubmitEnabled = !activityState.isSubmitting,
            primaryActionText = if (activityState.isSubmitting) "报名中…" else "确认报名",
            onDismiss = { if (!activityState.isSubmitting) pendingRegistrationId = null },
            onPrimaryClick = { activityViewModel.submitRegistrationFromFeed(activityId) },
        )
    }
}

@Composable
private fun EventCenterRefreshOnResume(
    shouldRefresh: Boolean,
    onConsumed: () -> Unit,
    onRefresh: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is added once per lifecycle owner, so it reads these updated values instead of
    // the ones captured when it was added.
    val latestShouldRefresh by rememberUpdatedState(shouldRefresh)
    val latestOnConsumed by rememberUpdatedState(onConsumed)
    val latestOnRefresh by rememberUpdatedState(onRefresh)

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && latestShouldRefresh) {
                // onConsumed runs before onRefresh so the caller can clear the flag before any
                // later ON_RESUME.
                latestOnConsumed()
                latestOnRefresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Already resumed when the effect starts: no ON_RESUME will arrive, so refresh now.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && latestShouldRefresh) {
            latestOnConsumed()
            latestOnRefresh()
        }
        // Also runs when the lifecycle owner changes, so the old lifecycle stops calling this
        // handler.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
