/*
 * Connects a shop payment manager and its state to the Compose screen and the WeChat payment
 * callbacks. While the screen is resumed, the manager gets resume and pause calls, and each new
 * WeChat callback is passed on to it. Finished results are delivered once the screen is resumed: a
 * toast, then consumption of the result, then the success or not-completed callback. The returned
 * launcher starts a payment only while resumed. ShopPaymentLoading draws a blocking overlay
 * whenever the state is busy.
 */
package com.brinobex.elderly.general.pay

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOrderData

@Composable
fun rememberShopPaymentLauncher(
    manager: ShopPaymentManager,
    state: ShopPaymentState,
    onSuccess: (ShopOrderData) -> Unit,
    onNotCompleted: (Long) -> Unit,
): (WeChatPayParams) -> WeChatPayLaunchResult {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val currentOnSuccess = rememberUpdatedState(onSuccess)
    val currentOnNotCompleted = rememberUpdatedState(onNotCompleted)
    // Starts from the version already held at composition, so an old callback is never replayed.
    // If version 3 is present, only version 4 or later reaches the manager. The value resets when
    // the manager changes.
    val callbackVersion = remember(manager) {
        mutableLongStateOf(WeChatPayManager.callback.value?.version ?: 0L)
    }

    LifecycleResumeEffect(manager) {
        manager.onResume()
        onPauseOrDispose { manager.onPause() }
    }

    LaunchedEffect(manager, owner) {
        // Collection stops below RESUMED and restarts on resume. A value seen again after a
        // restart is skipped because its version is not newer.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            WeChatPayManager.callback.collect { callback ->
                // Only forward callbacks newer than the last one handled
                if (callback != null && callback.version > callbackVersion.longValue) {
                    callbackVersion.longValue = callback.version
                    manager.onResponse(callback.outcome)
                }
            }
        }
    }

    // Restarts whenever any result field changes. withResumed holds delivery until the screen is
    // resumed, so a result reached in the background waits.
    LaunchedEffect(state.successOrder, state.unfinishedOrderId, state.message, owner) {
        if (state.successOrder != null || state.unfinishedOrderId != null || state.message != null) {
            owner.lifecycle.withResumed {
                // The fields are read inside the resumed block so the values current at delivery
                // are used.
                val successOrder = state.successOrder
                val unfinishedOrderId = state.unfinishedOrderId
                val message = state.message
                if (message != null) {
                    ToastUtils.showShort(message)
                }
                // Clears the result before the callbacks run, so it is delivered only once.
                // Success takes precedence over an unfinished order id.
                manager.consumeResult()
                when {
                    successOrder != null -> currentOnSuccess.value(successOrder)
                    unfinishedOrderId != null -> currentOnNotCompleted.value(unfinishedOrderId)
                }
            }
        }
    }

    // Remembered per owner and context. When not resumed it returns SendFailed without calling
    // pay.
    return remember(owner, context) {
        { params ->
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                WeChatPayManager.pay(context, params)
            } else {
                WeChatPayLaunchResult.SendFailed
            }
        }
    }
}

@Composable
fun ShopPaymentLoading(state: ShopPaymentState) {
    // The empty handler swallows back presses while busy. It is registered before the early return
    // so it stays composed in both states.
    BackHandler(enabled = state.busy) { }
    if (!state.busy) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.25f))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Color(0xFFFFA81D))
            Text(
                text = when (state.phase) {
                    ShopPaymentPhase.Preparing -> "正在发起微信支付"
                    ShopPaymentPhase.WaitingForWeChat -> "等待微信支付返回"
                    else -> "正在确认支付结果"
                },
                color = Color(0xFF1E1E1E),
            )
        }
    }
}
