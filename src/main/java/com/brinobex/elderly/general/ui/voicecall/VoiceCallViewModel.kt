/*
 * Runs a full-duplex voice call for the screen. connect() checks privacy consent and the current
 * state, resets the published state, builds a TTS player from the selected digital role and opens
 * a BailianMultimodalSession wired to one listener. That listener turns session callbacks into
 * copies of a single VoiceCallUiState held in a StateFlow. closeSession() detaches the listener
 * before closing, and both disconnect() and onCleared() go through it. hiddenMessageIds is shared
 * by clearConversation() and the listener, so cleared messages stay hidden when the session
 * resends its list.
 */
package com.brinobex.elderly.general.ui.voicecall

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.api.ApiHeaderProvider
import com.brinobex.elderly.general.api.Url
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.DigitalRoleStore
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.voice.AvatarVoiceResolver
import com.brinobex.elderly.general.voice.ConfiguredMultimodalTtsPlayer
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.BailianMultimodalSession
import com.brinobex.elderly.multimodal.BailianToolCall
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import com.brinobex.elderly.multimodal.MultimodalInteractionMode
import com.brinobex.elderly.multimodal.MultimodalSession
import com.brinobex.elderly.multimodal.MultimodalSessionConfig
import com.brinobex.elderly.multimodal.MultimodalSessionListener
import com.brinobex.elderly.multimodal.TtsVoice
import com.brinobex.elderly.multimodal.VoicePlaybackState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 百炼全双工语音通话状态管理。
 */
class VoiceCallViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        const val TAG = "阿里全双工通话"
    }

    /**
     * Every change goes through update with copy, so each write keeps the other fields as they
     * were.
     */
    private val _uiState = MutableStateFlow(VoiceCallUiState())
    val uiState: StateFlow<VoiceCallUiState> = _uiState.asStateFlow()

    private var session: MultimodalSession? = null
    /**
     * Ids the user cleared during the current connection; emptied at each connect().
     */
    private val hiddenMessageIds = mutableSetOf<String>()

    fun connect() {
        val app = getApplication<Application>()
        if (!PrivacyConsentManager.hasConsent(app)) {
            _uiState.update { it.copy(errorMessage = "请先阅读并同意隐私政策") }
            return
        }
        // Only DISCONNECTED or ERROR allow a new connection; a repeat call while CONNECTING or
        // connected returns here without opening a second session.
        if (_uiState.value.connectionState != MultimodalConnectionState.DISCONNECTED &&
            _uiState.value.connectionState != MultimodalConnectionState.ERROR
        ) return

        // Drops any session left from an ERROR state before a new one is created.
        closeSession()
        hiddenMessageIds.clear()
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.CONNECTING,
                playbackState = VoicePlaybackState.IDLE,
                messages = emptyList(),
                dialogId = "",
                errorMessage = null
            )
        }
        // A null or blank user id becomes "anonymous"; a blank device id is replaced by a random
        // UUID-based id, which differs on every connect.
        val userId = AppConfig.getUserId().orEmpty().ifBlank { "anonymous" }
        val deviceId = ApiHeaderProvider.getDeviceId().ifBlank { "ANDROID-${UUID.randomUUID()}" }
        val selectedRole = DigitalRoleStore.loadSelectedRole()
        TTSManager.init(app, selectedRole?.voiceType)
        val ttsPlayer = ConfiguredMultimodalTtsPlayer(
            voiceName = AvatarVoiceResolver.voiceNameForDigitalRole(
                role = selectedRole,
                fallbackAvatarId = AppConfig.getUserInfo()?.avatarId
            ),
            voiceType = selectedRole?.voiceType
        )
        session = BailianMultimodalSession(
            context = app,
            config = MultimodalSessionConfig(
                url = "${Url.localServerOr("wss://dashscope.aliyuncs.com")}/api-ws/v1/inference",
                apiKey = "YOUR_DASHSCOPE_API_KEY",
                workspaceId = "YOUR_WORKSPACE_ID",
                appId = "YOUR_AGENT_ID",
                userId = userId,
                deviceId = deviceId,
                interactionMode = MultimodalInteractionMode.DUPLEX,
                ttsVoice = TtsVoice.FEMALE
            ),
            externalTtsPlayer = ttsPlayer
        ).also {
            // The listener is attached before connect() so callbacks fired while connecting reach
            // it.
            it.setListener(sessionListener)
            it.connect()
        }
    }

    /**
     * Setting ERROR lets a later connect() pass the state check once permission is granted.
     */
    fun reportMicrophonePermissionDenied() {
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.ERROR,
                errorMessage = "需要麦克风权限才能进行全双工语音通话"
            )
        }
    }

    /**
     * The shown ids are recorded, not just emptied, because onMessagesChanged delivers the full
     * list again and would otherwise bring them back.
     */
    fun clearConversation() {
        val displayedIds = _uiState.value.messages.map { it.id }
        hiddenMessageIds += displayedIds
        _uiState.update { it.copy(messages = emptyList()) }
    }

    /**
     * DISCONNECTED is set here directly because closeSession() removes the listener, so no final
     * state arrives from the session.
     */
    fun disconnect() {
        closeSession()
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.DISCONNECTED,
                playbackState = VoicePlaybackState.IDLE
            )
        }
    }

    override fun onCleared() {
        closeSession()
        super.onCleared()
    }

    private fun closeSession() {
        // Removing the listener first keeps callbacks raised while closing from overwriting state
        // set afterwards.
        session?.setListener(null)
        session?.close()
        session = null
    }

    private val sessionListener = object : MultimodalSessionListener {
        override fun onStateChanged(state: MultimodalConnectionState) {
            logI("全双工会话状态：$state", TAG)
            _uiState.update {
                it.copy(
                    connectionState = state,
                    errorMessage = if (state == MultimodalConnectionState.ERROR) it.errorMessage else null
                )
            }
        }

        override fun onMessagesChanged(messages: List<ConversationMessage>) {
            _uiState.update {
                it.copy(messages = messages.filterNot { message -> message.id in hiddenMessageIds })
            }
        }

        override fun onMessagesRemoved(messageIds: Set<String>) {
            _uiState.update { state ->
                state.copy(messages = state.messages.filterNot { it.id in messageIds })
            }
        }

        // Tool calls are only logged; the UI state does not change.
        override fun onToolCalls(toolCalls: List<BailianToolCall>) {
            toolCalls.forEach { logI("收到全双工工具调用：name=${it.name}，arguments=${it.arguments}", TAG) }
        }

        override fun onPlaybackStateChanged(state: VoicePlaybackState) {
            _uiState.update { it.copy(playbackState = state) }
        }

        override fun onDialogIdChanged(dialogId: String) {
            _uiState.update { it.copy(dialogId = dialogId) }
        }

        override fun onError(message: String) {
            // A blank message is replaced by a default text, so the screen always has an error to
            // show.
            val displayMessage = message.ifBlank { "语音服务连接失败，请稍后重试" }
            logE("阿里全双工会话失败：$displayMessage", TAG)
            _uiState.update {
                it.copy(
                    connectionState = MultimodalConnectionState.ERROR,
                    errorMessage = displayMessage
                )
            }
        }
    }
}
