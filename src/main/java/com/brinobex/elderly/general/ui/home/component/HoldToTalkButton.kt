/*
 * Provides a press-and-hold voice button that starts recording on press, sends or cancels on
 * release, and shows a prompt above the button for the current phase. HoldToTalkButton owns a
 * HoldToTalkState plus timing and flag fields, and passes four gesture callbacks down to
 * VoiceButtonSurface. VoiceButtonSurface turns raw pointer events into start, progress, end and
 * abort calls. Recording starts on an IO coroutine keyed by a request counter, so a release can
 * arrive before the start returns; both paths check the current state to reconcile this.
 * VoiceStatePrompt and VoiceGlassSurface only read the state to choose text, cards and
 * backgrounds.
 */
package com.brinobex.elderly.general.ui.home.component

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.velravel.common.kt.logW
import cn.velravel.common.kt.show
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.AppPermissionRequester
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.voice.RecordingAudioFocusController
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "首页长按说话"

/**
 * A release sooner than this many milliseconds after the press, measured with elapsedRealtime,
 * ends as TooShort instead of being sent; for example, a press held for 800 ms is rejected.
 */
private const val MIN_RECORDING_DURATION_MS = 1_000L

@Composable
fun HoldToTalkButton(
    modelResponseVersion: Long,
    connectionState: MultimodalConnectionState,
    onPermissionGranted: () -> Unit,
    onStartRecording: () -> String?,
    onStopRecording: () -> String?,
    onCancelRecording: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val audioFocusController = remember(context) { RecordingAudioFocusController(context) }
    var state by remember { mutableStateOf<HoldToTalkState>(HoldToTalkState.Idle) }
    var pressStartedAt by remember { mutableLongStateOf(0L) }
    // Holds the response version captured when a recording is sent; Recognizing ends once
    // modelResponseVersion rises above it.
    var responseBaseline by remember { mutableLongStateOf(modelResponseVersion) }
    // A press counter, not a flag: each press gets a distinct value so the start effect relaunches
    // even for back-to-back presses, and 0 means no press yet.
    var recordingStartRequest by remember { mutableLongStateOf(0L) }
    // Becomes true only after onStartRecording returns no error while the press is still active;
    // end and abort use it to decide whether onCancelRecording is needed.
    var recordingStarted by remember { mutableStateOf(false) }
    // Recomputed on every composition; VoiceButtonSurface keys pointerInput on it, so a density
    // change restarts gesture detection. At density 2.0 this is 112 px.
    val cancelOffsetPx = with(LocalDensity.current) { 56.dp.toPx() }

    // A grant does not resume the press that asked for permission, because onGestureStart already
    // returned false; the user has to press again.
    val onPermissionResult = remember(onPermissionGranted, context) {
        { granted: Boolean ->
            if (granted) {
                onPermissionGranted()
                show(context.getString(R.string.home_voice_permission_granted))
            } else {
                UmengEvents.chatFailed("record", "permission_denied")
                show(context.getString(R.string.home_voice_permission_denied))
            }
        }
    }
    val requester = PermissionUtils.rememberRequest(AppPermission.VoiceInput, onPermissionResult)

    // Runs again whenever the response version, connection or state changes, but acts only while
    // Recognizing. For example, with baseline 5 the prompt clears when the version reaches 6, and
    // it also clears on ERROR or DISCONNECTED so the prompt never stays stuck.
    LaunchedEffect(modelResponseVersion, connectionState, state) {
        if (state == HoldToTalkState.Recognizing) {
            when {
                modelResponseVersion > responseBaseline -> {
                    state = HoldToTalkState.Idle
                }
                connectionState == MultimodalConnectionState.ERROR ||
                    connectionState == MultimodalConnectionState.DISCONNECTED -> {
                    state = HoldToTalkState.Idle
                }
            }
        }
    }

    // Clears the transient prompts after two seconds; if the state changes first, for example
    // because of a new press, the effect is cancelled and the pending delay does not overwrite the
    // new state.
    LaunchedEffect(state) {
        if (state == HoldToTalkState.TooShort || state == HoldToTalkState.NetworkError) {
            delay(2_000)
            state = HoldToTalkState.Idle
        }
    }

    LaunchedEffect(recordingStartRequest) {
        // Skips the initial composition, where no press has happened yet.
        if (recordingStartRequest == 0L) return@LaunchedEffect
        val error = withContext(Dispatchers.IO) { onStartRecording() }
        // The user may have released or aborted while onStartRecording ran on IO; in that case a
        // recording that did start is cancelled here, because onGestureEnd saw recordingStarted as
        // false and could not cancel it.
        if (state !is HoldToTalkState.Pressing) {
            if (error == null) onCancelRecording()
            audioFocusController.abandon()
            return@LaunchedEffect
        }
        if (error == null) {
            recordingStarted = true
        } else {
            state = HoldToTalkState.Idle
            // A blank error string suppresses the toast but still returns the button to Idle.
            error.takeIf(String::isNotBlank)?.let(::show)
            audioFocusController.abandon()
        }
    }

    // Returns whether the gesture should be tracked; false on a missing permission or network
    // means the surface ignores the rest of that press.
    val onGestureStart = remember(context, requester, audioFocusController) {
        {
            UmengEvents.report(UmengEvents.Event.ChatRecordAttempt)
            when {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED -> {
                    requester.request()
                    false
                }
                !context.hasValidatedNetwork() -> {
                    UmengEvents.chatFailed("asr", "network_error")
                    state = HoldToTalkState.NetworkError
                    false
                }
                else -> {
                    pressStartedAt = SystemClock.elapsedRealtime()
                    recordingStarted = false
                    state = HoldToTalkState.Pressing(cancelPending = false)
                    recordingStartRequest++
                    audioFocusController.requestOnPress()
                    true
                }
            }
        }
    }

    // Has no remember keys because it reads and writes the remembered state holder, which always
    // yields the current value; updates apply only while Pressing, so late events after an end or
    // abort cannot bring the pressing UI back.
    val onGestureProgress = remember {
        { cancelPending: Boolean ->
            if (state is HoldToTalkState.Pressing) {
                state = HoldToTalkState.Pressing(cancelPending)
            }
        }
    }

    // Keyed on modelResponseVersion so the baseline captured on send is the current version;
    // VoiceButtonSurface reads the newest instance through rememberUpdatedState.
    val onGestureEnd = remember(
        audioFocusController,
        onCancelRecording,
        modelResponseVersion,
        onStopRecording,
    ) {
        { cancelPending: Boolean ->
            audioFocusController.abandon()
            if (state is HoldToTalkState.Pressing) {
                val duration = SystemClock.elapsedRealtime() - pressStartedAt
                // The branches are checked in order: an explicit cancel wins over the duration
                // check, and a press held long enough whose start has not finished yet also counts
                // as too short. The still-running start effect then finds the state is no longer
                // Pressing and cancels the recording itself.
                when {
                    cancelPending -> {
                        UmengEvents.report(
                            UmengEvents.Event.ChatRecordCancel,
                            "reason" to "user_cancelled"
                        )
                        if (recordingStarted) onCancelRecording()
                        state = HoldToTalkState.Idle
                    }
                    duration < MIN_RECORDING_DURATION_MS -> {
                        if (recordingStarted) onCancelRecording()
                        state = HoldToTalkState.TooShort
                    }
                    !recordingStarted -> {
                        state = HoldToTalkState.TooShort
                    }
                    else -> {
                        // Captured before stopping, so any response that arrives after this send
                        // moves the version past the baseline.
                        responseBaseline = modelResponseVersion
                        val error = onStopRecording()
                        if (error == null) {
                            state = HoldToTalkState.Recognizing
                        } else {
                            error.takeIf(String::isNotBlank)?.let(::show)
                            state = HoldToTalkState.Idle
                        }
                    }
                }
            }
        }
    }

    // Runs when the pointer coroutine stops mid-gesture; recordingStarted is read before being
    // cleared so that a started recording is cancelled exactly once.
    val onGestureAbort = remember(audioFocusController, onCancelRecording) {
        {
            audioFocusController.abandon()
            val pressing = state as? HoldToTalkState.Pressing
            if (pressing != null) {
                val shouldCancelRecording = recordingStarted
                recordingStarted = false
                state = HoldToTalkState.Idle
                if (shouldCancelRecording) onCancelRecording()
                logW("长按手势异常中断，已取消录音并恢复按钮默认状态", TAG)
            }
        }
    }

    Column(modifier = modifier) {
        // The 132:48 weights give the prompt area 132/180 of the column height and the button the
        // rest.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(132f)
        ) {
            VoiceStatePrompt(
                state = state,
                modifier = Modifier.fillMaxSize(),
            )
        }
        VoiceButtonSurface(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .weight(48f),
            onGestureStart = onGestureStart,
            onGestureProgress = onGestureProgress,
            onGestureEnd = onGestureEnd,
            onGestureAbort = onGestureAbort,
            cancelDistancePx = cancelOffsetPx,
        )
    }
}

@Composable
private fun VoiceStatePrompt(
    state: HoldToTalkState,
    modifier: Modifier = Modifier,
) {
    // The bottom summary text and the top card are chosen separately: while Pressing without a
    // pending cancel, and while Recognizing, only text is shown, and Idle shows neither.
    val summaryRes = when (state) {
        is HoldToTalkState.Pressing -> {
            if (state.cancelPending) R.string.home_voice_release_cancel
            else R.string.home_voice_release_send
        }
        HoldToTalkState.Recognizing -> R.string.home_voice_recognizing
        HoldToTalkState.TooShort -> R.string.home_voice_too_short
        HoldToTalkState.NetworkError -> R.string.home_voice_network_error
        HoldToTalkState.Idle -> null
    }
    Box(modifier = modifier) {
        when (state) {
            is HoldToTalkState.Pressing -> {
                if (state.cancelPending) {
                    VoiceStatusCard(VoicePromptIcon.CANCEL, Modifier.align(Alignment.TopCenter))
                }
            }
            HoldToTalkState.Recognizing -> Unit
            HoldToTalkState.TooShort -> {
                VoiceStatusCard(VoicePromptIcon.TOO_SHORT, Modifier.align(Alignment.TopCenter))
            }
            HoldToTalkState.NetworkError -> {
                VoiceStatusCard(VoicePromptIcon.NETWORK_ERROR, Modifier.align(Alignment.TopCenter))
            }
            HoldToTalkState.Idle -> Unit
        }
        summaryRes?.let {
            Text(
                text = stringResource(it),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 80.dp, end = 80.dp, bottom = 14.dp),
                color = Color.White,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }
}

@Composable
private fun VoiceStatusCard(
    icon: VoicePromptIcon,
    modifier: Modifier = Modifier,
) {
    // The card is 64% of the prompt area's height and square; the cancel and network images fill
    // it, while the too-short image stays at a fixed 48 dp.
    Box(
        modifier = modifier
            .fillMaxHeight(0.64f)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        when (icon) {
            VoicePromptIcon.CANCEL -> Image(
                painter = painterResource(R.drawable.ic_home_voice_cancel_action),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
            VoicePromptIcon.TOO_SHORT -> Image(
                painter = painterResource(R.drawable.home_voice_too_short),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            VoicePromptIcon.NETWORK_ERROR -> Image(
                painter = painterResource(R.drawable.ic_home_voice_network_action),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun VoiceButtonSurface(
    state: HoldToTalkState,
    modifier: Modifier,
    onGestureStart: () -> Boolean,
    onGestureProgress: (Boolean) -> Unit,
    onGestureEnd: (Boolean) -> Unit,
    onGestureAbort: () -> Unit,
    cancelDistancePx: Float,
) {
    val isPressing = state is HoldToTalkState.Pressing
    // The pointerInput block is keyed only on cancelDistancePx, so it outlives recompositions;
    // these holders make it call the latest callbacks rather than the ones captured when it first
    // started.
    val currentOnGestureStart by rememberUpdatedState(onGestureStart)
    val currentOnGestureProgress by rememberUpdatedState(onGestureProgress)
    val currentOnGestureEnd by rememberUpdatedState(onGestureEnd)
    val currentOnGestureAbort by rememberUpdatedState(onGestureAbort)

    Box(
        modifier = modifier.pointerInput(cancelDistancePx) {
            // Declared outside awaitEachGesture so the finally block can still see it after the
            // gesture coroutine is cancelled.
            var gestureInProgress = false
            try {
                awaitEachGesture {
                    // requireUnconsumed = false makes the button react even when another handler
                    // has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A refused start returns without tracking, and gestureInProgress stays false,
                    // so the finally block will not call abort.
                    if (!currentOnGestureStart()) {
                        return@awaitEachGesture
                    }
                    gestureInProgress = true
                    var cancelPending = false
                    var releasedBeforeUp = false
                    do {
                        val event = awaitPointerEvent()
                        // Follows the pointer that went down and falls back to the first change
                        // when that id is absent from the event.
                        val change = event.changes
                            .firstOrNull { it.id == down.id }
                            ?: event.changes.firstOrNull()
                        if (change == null) {
                            // 系统中断时没有 Up/Cancel 语义；统一按取消处理。
                            cancelPending = true
                            currentOnGestureProgress(cancelPending)
                            continue
                        }

                        // 上滑或左右滑出控件超过取消距离即视为取消。
                        val outsideSemanticBounds = change.position.y < -cancelDistancePx ||
                            change.position.x < -cancelDistancePx ||
                            change.position.x > size.width + cancelDistancePx
                        // While the pointer is held, progress is reported only when the cancel
                        // flag flips, not on every move.
                        if (change.pressed) {
                            if (outsideSemanticBounds != cancelPending) {
                                cancelPending = outsideSemanticBounds
                                currentOnGestureProgress(cancelPending)
                            }
                        } else {
                            // On release, the final position alone decides between cancel and
                            // send, and the loop then exits.
                            cancelPending = outsideSemanticBounds
                            releasedBeforeUp = true
                        }
                        change.consume()
                    } while (!releasedBeforeUp)
                    // Cleared before calling onGestureEnd, so the finally block will not also
                    // report an abort for a gesture that ended normally.
                    gestureInProgress = false
                    currentOnGestureEnd(cancelPending)
                }
            } finally {
                // 手势进行中被协程取消或异常中断时，恢复按钮状态。
                if (gestureInProgress) {
                    currentOnGestureAbort()
                }
            }
        },
    ) {
        VoiceGlassSurface(state = state)
        if (isPressing) {
            AnimatedVoiceWaveform(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.64f)
                    .fillMaxHeight(0.34f),
            )
        } else {
            DefaultVoiceButtonContent()
        }
    }
}

@Composable
private fun VoiceGlassSurface(state: HoldToTalkState) {
    val isPressing = state is HoldToTalkState.Pressing
    // The pending-cancel check comes first because that case is also Pressing and would otherwise
    // get the pressing background.
    val glassRes = when {
        state is HoldToTalkState.Pressing && state.cancelPending ->
            R.drawable.bg_home_voice_button_clear
        isPressing -> R.drawable.bg_home_voice_button_white_translucent
        else -> R.drawable.bg_home_voice_button_frosted
    }
    Image(
        painter = painterResource(glassRes),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .clip(CircleShape),
        contentScale = ContentScale.FillBounds,
    )
}

@Composable
private fun BoxScope.DefaultVoiceButtonContent() {
    Image(
        painter = painterResource(R.drawable.ic_home_voice_mic),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.CenterStart)
            .padding(start = 10.dp, top = 4.dp)
            .size(36.dp),
    )
    Text(
        text = stringResource(R.string.home_hold_to_talk),
        modifier = Modifier.align(Alignment.Center),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun AnimatedVoiceWaveform(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "voice-wave")
    // Phase sweeps 0 to 2π linearly every 650 ms and restarts, so sin(phase) at the end matches
    // its value at the start and the pulse loops without a jump.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2f).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 650, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "voice-wave-phase",
    )
    Canvas(modifier = modifier) {
        val barHeights = intArrayOf(
            11, 16, 10, 7, 7, 10, 16, 11, 11, 7, 10, 7,
            7, 10, 7, 11, 11, 16, 10, 7, 7, 10, 16, 11,
            11, 16, 10, 7, 7, 10, 16, 11, 11, 7, 10, 7,
            7, 10, 7, 11, 11, 16, 10, 7, 7, 10, 16, 11,
        )
        // Dividing by 72 for 73 bars puts the first bar at x = 0 and the last at the full width.
        val step = size.width / 72f
        val lineWidth = 1.dp.toPx()
        // Scales every bar between 0.84 and 1.0 of its height: sin = 1 at phase π/2 gives 1.0, and
        // sin = -1 at 3π/2 gives 0.84.
        val activity = (sin(phase) + 1f) / 2f * 0.16f + 0.84f
        repeat(73) { index ->
            val normalized = barHeights[index * barHeights.size / 73] / 16f
            val barHeight = size.height * normalized * activity
            val x = index * step
            drawLine(
                color = Color.White,
                start = Offset(x, (size.height - barHeight) / 2f),
                end = Offset(x, (size.height + barHeight) / 2f),
                strokeWidth = lineWidth,
            )
        }
    }
}

/**
 * Returns false when the connectivity service, the active network or its capabilities are missing;
 * otherwise it requires both INTERNET and VALIDATED, so a network that is connected but not
 * validated counts as offline.
 */
private fun Context.hasValidatedNetwork(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
