/*
 * Connects the health dashboard screen to its Mavericks view model and to the shared TTSManager.
 * View-model state is mapped into a UI model, which is rebuilt only when the response or the
 * station list changes, and is passed to HealthManagementScreen along with the click handlers. The
 * consult handler decides on the spot when the entry is known. Otherwise it starts one coroutine
 * that looks the service up and falls back to the toolbox. TTS is set up on first composition and
 * stopped when the route leaves composition.
 */
package com.brinobex.elderly.general.ui.health

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.ui.toolbox.ShopServiceLauncher
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun HealthManagementRoute(
    onBackClick: () -> Unit,
    onUploadReportClick: () -> Unit,
    onOpenToolbox: () -> Unit,
    onOpenWeb: (title: String, url: String) -> Unit,
    scrollToConsult: Boolean = false,
    viewModel: HealthDashboardViewModel = mavericksViewModel()
) {
    val context = LocalContext.current
    val state by viewModel.collectAsState()

    // 响应映射：数据、服务站列表或语音播报变化时重新生成 UI 模型
    val mapped = remember(state.response, state.stations, state.voiceBroadcast) {
        state.response.toHealthDashboardData(state.stations, state.voiceBroadcast)
    }

    // 监听 TTS 全局朗读状态 / 当前播报
    val speaking by TTSManager.speakingState.collectAsState()
    // speakText is read from state.voiceBroadcast again only when that broadcast object changes,
    // so it keeps its value through unrelated state updates.
    val speakText by remember(state.voiceBroadcast) {
        mutableStateOf(state.voiceBroadcast?.text)
    }

    // 在线咨询：跳转进行中标志，用于屏蔽重复点击
    val scope = rememberCoroutineScope()
    // Holds the pending lookup job so onConsult can check whether it is still active. A null or
    // finished job lets a new click through.
    val consultJob = remember { mutableStateOf<Job?>(null) }

    // 页面恢复可见时通知 ViewModel
    LifecycleResumeEffect(viewModel) {
        viewModel.onResume()
        // Nothing needs undoing on pause; only resume notifies the view model.
        onPauseOrDispose { }
    }

    // 初始化语音服务
    LaunchedEffect(Unit) {
        TTSManager.init(context.applicationContext)
    }

    DisposableEffect(Unit) {
        // TTSManager is a shared object, so speech would keep playing after this screen closes
        // unless it is stopped here.
        onDispose { TTSManager.stop() }
    }

    // 点击立即咨询：
    // 1) 进行中 -> 屏蔽重复点击
    // 2) 已开通 -> 直接打开服务
    // 3) 未开通 -> 跳工具箱
    // 4) 未知 -> 查询一次服务，再决定跳转或降级
    val onConsult: () -> Unit = {
        if (consultJob.value?.isActive != true) {
            when (val entry = viewModel.consultEntry()) {
                is ConsultEntry.Opened -> {
                    ShopServiceLauncher.open(context, entry.service, onOpenWeb)
                }
                ConsultEntry.NotOpened -> onOpenToolbox()
                ConsultEntry.Pending -> {
                    // Only the Pending branch records a job. Opened and NotOpened act immediately,
                    // so the guard never blocks repeated taps on them.
                    consultJob.value = scope.launch {
                        // A null result is handled the same way as NotOpened, by opening the
                        // toolbox.
                        val svc = viewModel.resolveConsultService()
                        if (svc != null) {
                            ShopServiceLauncher.open(context, svc, onOpenWeb)
                        } else {
                            onOpenToolbox()
                        }
                    }
                }
            }
        }
    }

    // 语音播报：播放中点击 -> 停止；否则用当前播报文案开始 TTS
    val onSpeak: () -> Unit = {
        if (speaking) {
            TTSManager.stop()
        } else {
            // Null or empty text reaches the elvis branch and shows the no-content toast. When
            // speak returns false, let yields Unit rather than null, so only the unavailable toast
            // is shown.
            speakText?.takeIf { it.isNotEmpty() }?.let { text ->
                val ok = TTSManager.speak(text, "x6_lingxiaoyue_pro", true, null)
                if (!ok) ToastUtils.showShort("语音播放暂不可用，请稍后重试")
            } ?: ToastUtils.showShort("暂无可播报内容")
        }
    }

    // 卡片入口跳转：导航到服务站 / 拨打服务站电话 / 拨打管家电话
    val onStation: () -> Unit = { navigateToHealthStation(context, mapped.station) }
    val onPhone: () -> Unit = { dialHealthStationPhone(context, mapped.station.phone) }
    // Uses the same dialer helper as onPhone, but passes the butler number instead of the station
    // number.
    val onButlerPhone: () -> Unit = { dialHealthStationPhone(context, mapped.station.butlerPhone) }

    // consulting comes from state.consultServiceOpened, not from consultJob, so an in-flight
    // lookup does not show up here.
    HealthManagementScreen(
        onBackClick = onBackClick,
        onUploadReportClick = onUploadReportClick,
        onConsultClick = onConsult,
        uiModel = mapped,
        loadStatus = state.status,
        isRefreshing = state.isRefreshing,
        errorMessage = state.errorMessage,
        consulting = state.consultServiceOpened,
        onRefresh = viewModel::refreshDashboard,
        isSpeaking = speaking,
        onSpeakClick = onSpeak,
        onStationClick = onStation,
        onStationPhoneClick = onPhone,
        onButlerPhoneClick = onButlerPhone,
        scrollToConsult = scrollToConsult
    )
}
