/*
 * Shows a full-duplex voice call page and connects it to VoiceCallViewModel and the Android
 * lifecycle. VoiceCallRoute checks the microphone permission when it is first composed. If
 * permission is already granted it connects at once; otherwise it asks and connects from the
 * permission result. Every connect path goes through connectAfterWakeWordPaused, so wake-word
 * detection is paused before the view model connects. A shared AtomicBoolean records whether this
 * page took that pause, and the dispose step resumes it only in that case. VoiceCallScreen is
 * stateless: it turns the connection state into a VoiceCallPresentation that drives the top-bar
 * subtitle, the pulse colour and motion, the state label and the error/retry block.
 */
package com.brinobex.elderly.general.ui.voicecall

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.voice.VoiceAssistantWakeWordCoordinator
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Page palette. The State* colours are the ones voiceCallPresentation gives each connection state.
 * PageBackground 0xFFF5F7FA is rgb(245, 247, 250), the same colour passed to the system bars
 * below.
 */
private val PageBackground = Color(0xFFF5F7FA)
private val PrimaryText = Color(0xFF1F2937)
private val SecondaryText = Color(0xFF6B7280)
private val TertiaryText = Color(0xFF9CA3AF)
private val BrandPrimary = Color(0xFF667EEA)
private val StateIdle = Color(0xFF9CA3AF)
private val StateListening = Color(0xFF3B82F6)
private val StateThinking = Color(0xFF8B5CF6)
private val StateResponding = Color(0xFF10B981)

/** 将页面状态和 Android 生命周期适配给全双工 ViewModel。 */
@Composable
fun VoiceCallRoute(
    onBackClick: () -> Unit,
    voiceCallViewModel: VoiceCallViewModel = viewModel()
) {
    val context = LocalContext.current
    val view = LocalView.current
    val uiState by voiceCallViewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Becomes true only when pauseForVoiceCall reports that it paused wake-word detection.
    // getAndSet(false) in onDispose clears it, so resume runs at most once per owned pause. It is
    // remembered so it survives recomposition and is shared by every connect path.
    val wakeWordPauseOwned = remember { AtomicBoolean(false) }
    // 只有麦克风权限获准后才暂停唤醒词并连接。
    val microphonePermission = PermissionUtils.rememberRequest(
        permission = AppPermission.VoiceCall,
        onResult = { granted ->
            if (granted) {
                // Permission granted from the dialog: connect exactly as the already-granted path
                // does, including the wake-word pause.
                connectAfterWakeWordPaused(
                    scope = scope,
                    context = context,
                    wakeWordPauseOwned = wakeWordPauseOwned,
                    viewModel = voiceCallViewModel
                )
            } else {
                // Permission denied: the view model is told, and no pause is taken, so there is
                // nothing to resume later.
                voiceCallViewModel.reportMicrophonePermissionDenied()
            }
        }
    )

    // Bar colour is the same rgb value as PageBackground, so the system bars blend with the page
    // background.
    ApplyPageSystemBars(style = lightBottomPageSystemBars(AndroidColor.rgb(245, 247, 250)))

    DisposableEffect(view) {
        // Saves the view's existing flag, so leaving the page restores that value instead of
        // forcing it off.
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = previousKeepScreenOn
            // Leaving composition always ends the call, whichever exit path was used, before the
            // wake-word pause is handed back.
            voiceCallViewModel.disconnect()
            // 即使请求内部 DisposableEffect 早于页面 DisposableEffect 清理，也不会恢复不属于当前页面的暂停。
            if (wakeWordPauseOwned.getAndSet(false)) {
                VoiceAssistantWakeWordCoordinator.resumeAfterVoiceCall(context)
            }
        }
    }

    // Keyed on Unit, so it runs once per entry into composition and recomposition never
    // reconnects. With RECORD_AUDIO already granted it connects directly; otherwise the request's
    // onResult callback does the connecting.
    LaunchedEffect(Unit) {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            connectAfterWakeWordPaused(
                scope = scope,
                context = context,
                wakeWordPauseOwned = wakeWordPauseOwned,
                viewModel = voiceCallViewModel
            )
        } else {
            microphonePermission.request()
        }
    }

    // Catches system back so the call is disconnected before navigating away, the same as the
    // top-bar back button.
    BackHandler {
        exitCall(voiceCallViewModel, onBackClick)
    }

    VoiceCallScreen(
        uiState = uiState,
        onBackClick = { exitCall(voiceCallViewModel, onBackClick) },
        onExitClick = {
            voiceCallViewModel.disconnect()
            onBackClick()
        },
        onClearConversation = voiceCallViewModel::clearConversation,
        onRetryClick = {
            val currentlyHasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (currentlyHasPermission) {
                // Retry checks the permission again each time, because it can change while the
                // error is on screen. A permitted retry goes through the wake-word pause again
                // before reconnecting.
                connectAfterWakeWordPaused(
                    scope = scope,
                    context = context,
                    wakeWordPauseOwned = wakeWordPauseOwned,
                    viewModel = voiceCallViewModel
                )
            } else {
                microphonePermission.request()
            }
        }
    )
}

/**
 * Pauses wake-word detection and then connects, in that order, inside one coroutine, so connect
 * only starts after the pause call returns. Ownership is recorded only when pauseForVoiceCall
 * returns true, but connect runs either way. The coroutine uses the route's remembered scope, so
 * it is cancelled if the page leaves composition before it finishes.
 */
private fun connectAfterWakeWordPaused(
    scope: CoroutineScope,
    context: Context,
    wakeWordPauseOwned: AtomicBoolean,
    viewModel: VoiceCallViewModel
) {
    scope.launch {
        if (VoiceAssistantWakeWordCoordinator.pauseForVoiceCall(context)) {
            wakeWordPauseOwned.set(true)
        }
        viewModel.connect()
    }
}

/**
 * Disconnects first and then calls onBackClick, so the call has already been asked to end when
 * navigation happens.
 */
private fun exitCall(viewModel: VoiceCallViewModel, onBackClick: () -> Unit) {
    viewModel.disconnect()
    onBackClick()
}

/** 无状态的通话页面，只依据传入的 uiState 渲染。 */
@Composable
fun VoiceCallScreen(
    uiState: VoiceCallUiState,
    onBackClick: () -> Unit,
    onExitClick: () -> Unit,
    onClearConversation: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Rebuilt on each recomposition from connectionState alone; voiceCallPresentation holds the
    // mapping.
    val presentation = voiceCallPresentation(uiState.connectionState)
    val listState = rememberLazyListState()
    // 有新消息时滚动到最后一条。
    LaunchedEffect(uiState.messages.size) {
        if (uiState.messages.isNotEmpty()) {
            listState.animateScrollToItem(uiState.messages.lastIndex)
        }
    }
    // Vertical gradient background. imePadding moves the content above the soft keyboard when it
    // is open.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFEFF2FF), PageBackground, Color(0xFFF9FAFB))
                )
            )
            .imePadding()
    ) {
        VoiceCallTopBar(
            presentation = presentation,
            onBackClick = onBackClick
        )
        // Takes all the height left below the top bar. Its 0.35 and 0.25 weighted spacers and the
        // conversation drawer (weight 1) split the free space 7:5:20: one part above the pulse,
        // the drawer below the label/error block, the last above the bottom bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(0.35f))
            VoicePulse(
                color = presentation.color,
                animated = presentation.animated,
                modifier = Modifier.size(230.dp)
            )
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = Color.White.copy(alpha = 0.90f),
                shadowElevation = 2.dp
            ) {
                Text(
                    text = presentation.stateText,
                    color = presentation.color,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 11.dp)
                )
            }
            // The wave animation is added only while the assistant is responding.
            if (uiState.connectionState == MultimodalConnectionState.RESPONDING) {
                VoiceWaveAnimation(modifier = Modifier.padding(top = 18.dp))
            }
            // The error text and retry button depend only on errorMessage being non-null, not on
            // connectionState.
            uiState.errorMessage?.let { message ->
                Text(
                    text = message,
                    color = Color(0xFFEF4444),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp)
                )
                // Retry goes back to the route's permission-checked connect path.
                Button(
                    onClick = onRetryClick,
                    colors = ButtonDefaults.buttonColors(BrandPrimary),
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    Text("重新连接")
                }
            }
            ConversationDrawer(
                messages = uiState.messages,
                listState = listState,
                onClearConversation = onClearConversation,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 14.dp)
            )
            Spacer(Modifier.weight(0.25f))
            VoiceCallBottomBar(onExitClick = onExitClick)
        }
    }
}

/**
 * Gives each connection state the pill text, the top-bar subtitle, a colour and whether the pulse
 * moves. READY and LISTENING look identical, and only DISCONNECTED and ERROR keep the pulse still.
 * The when has no else branch, so as an expression it must cover every enum constant, and a new
 * state will not compile until it is mapped here.
 */
private fun voiceCallPresentation(
    state: MultimodalConnectionState
): VoiceCallPresentation = when (state) {
    MultimodalConnectionState.DISCONNECTED ->
        VoiceCallPresentation("通话已结束", "● 未连接", StateIdle, false)
    MultimodalConnectionState.CONNECTING ->
        VoiceCallPresentation("正在连接…", "● 连接中", StateThinking, true)
    MultimodalConnectionState.READY,
    MultimodalConnectionState.LISTENING ->
        VoiceCallPresentation("您说，我正在听", "● 正在聆听", StateListening, true)
    MultimodalConnectionState.THINKING ->
        VoiceCallPresentation("我正在想", "● 思考中", StateThinking, true)
    MultimodalConnectionState.RESPONDING ->
        VoiceCallPresentation("我正在说，可随时打断", "● 回答中", StateResponding, true)
    MultimodalConnectionState.ERROR ->
        VoiceCallPresentation("连接遇到问题", "● 连接失败", Color(0xFFEF4444), false)
}

/**
 * Back button on the left and a centred title on the right side of it, with the state subtitle in
 * the same colour as the pulse. The top inset is a fixed 48.dp, not a status-bar inset modifier.
 */
@Composable
private fun VoiceCallTopBar(
    presentation: VoiceCallPresentation,
    onBackClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 48.dp, end = 16.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.78f),
            modifier = Modifier
                .size(40.dp)
                .clickable(onClick = onBackClick)
        ) {
            Icon(
                imageVector = Icons.Rounded.ChevronLeft,
                contentDescription = "返回",
                tint = PrimaryText,
                modifier = Modifier.padding(10.dp)
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "语音对话",
                color = PrimaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = presentation.subtitle,
                color = presentation.color,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        // 与左侧返回按钮等宽，保证中部标题在顶部栏中真正理论居中。
        Spacer(Modifier.size(40.dp))
    }
}

/**
 * Two translucent rings around a solid mic disc. Both rings share one infinite transition but
 * repeat over different periods, 1800 ms and 1500 ms, so they drift in and out of step. When
 * animated is false, each target equals the initial value 1f. The transition still runs, but the
 * scale stays at 1 and the rings use the dimmer alphas 0.14 and 0.28 instead of 0.24 and 0.48.
 */
@Composable
private fun VoicePulse(
    color: Color,
    animated: Boolean,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "全双工呼吸球")
    val outerScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 1.15f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "外层缩放"
    )
    val innerScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 1.10f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "内层缩放"
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // scale is a draw-time transform, so at its peak this 220.dp ring is drawn about 253.dp
        // wide (220 × 1.15). That is wider than the 230.dp container, but layout does not change.
        Box(
            modifier = Modifier
                .size(220.dp)
                .scale(outerScale)
                .alpha(if (animated) 0.24f else 0.14f)
                .background(color, CircleShape)
        )
        // The inner ring peaks at about 174.dp (158 × 1.10), which stays inside the outer ring's
        // resting size.
        Box(
            modifier = Modifier
                .size(158.dp)
                .scale(innerScale)
                .alpha(if (animated) 0.48f else 0.28f)
                .background(color, CircleShape)
        )
        // The centre disc is never scaled, so the mic stays still while the rings move. Its radial
        // gradient runs from translucent white at the centre to the state colour at the edge.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.60f), color)
                    ),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description; the state is given by the text label below the
            // pulse.
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(38.dp)
            )
        }
    }
}

@Composable
private fun ConversationDrawer(
    messages: List<ConversationMessage>,
    listState: LazyListState,
    onClearConversation: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp, bottomEnd = 12.dp, bottomStart = 12.dp),
        color = Color.White.copy(alpha = 0.90f),
        shadowElevation = 3.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "对话记录",
                    color = SecondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "清除",
                    color = TertiaryText,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clickable(onClick = onClearConversation)
                        .padding(8.dp)
                )
            }
            if (messages.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("等待对话开始…", color = TertiaryText, fontSize = 13.sp)
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(messages, key = { it.id }) { message ->
                        ConversationLine(message)
                    }
                }
            }
        }
    }
}

@Composable
internal fun ConversationLine(message: ConversationMessage) {
    val isUser = message.role == ConversationRole.USER
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.88f),
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) BrandPrimary else Color(0xFFF3F4F6)
        ) {
            Text(
                text = buildString {
                    append(if (isUser) "我" else "AI")
                    append("：")
                    append(message.text)
                    if (!message.isFinal) append("…")
                },
                color = if (isUser) Color.White else PrimaryText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
    }
}

/**
 * A single stop button inside a pill. navigationBarsPadding keeps it above the system navigation
 * area. In the route, onExitClick disconnects and then navigates back.
 */
@Composable
private fun VoiceCallBottomBar(onExitClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(40.dp),
        color = Color.White.copy(alpha = 0.94f),
        shadowElevation = 10.dp,
        modifier = Modifier
            .navigationBarsPadding()
            .padding(top = 14.dp, bottom = 14.dp)
    ) {
        Surface(
            shape = CircleShape,
            color = Color(0xFFF3F4F6),
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .size(52.dp)
                .clickable(onClick = onExitClick)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Rounded.StopCircle,
                    contentDescription = "退出通话",
                    tint = PrimaryText,
                    modifier = Modifier.size(26.dp)
                )
            }
        }
    }
}

