/*
 * The home screen's view model, shared by MainActivity, HomeRoute and the nav graph. It holds the
 * home UI state and one-off effects, the AI-family generation-failure flag (raised by the status
 * check of a shared role, consumed by whoever shows the dialog), which AI-family role home should
 * show, and whether the app is in the background. The chat, role and announcement work that the
 * other files of this package describe joins here as the home issues bring them in.
 */
package com.brinobex.elderly.general.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.SceneOpeningSubmitStore
import com.brinobex.elderly.general.app.currentAccountRequestIdentity
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideEntryCoordinator
import com.brinobex.elderly.general.ui.home.component.DigitalRoleLoop
import com.brinobex.elderly.general.ui.home.component.sceneIdAt
import com.brinobex.elderly.general.ui.home.component.sceneVideoConfigs
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.ConversationMessage
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.announcement.AnnouncementCoordinator
import com.brinobex.elderly.general.announcement.AnnouncementPlayback
import com.brinobex.elderly.general.announcement.AnnouncementSessionStore
import com.brinobex.elderly.general.announcement.AnnouncementTurn
import com.brinobex.elderly.general.announcement.MessageProactiveResult
import com.brinobex.elderly.general.announcement.NotificationContext
import com.brinobex.elderly.general.announcement.logAnnouncement
import com.brinobex.elderly.general.nav.AppRoutes
import java.util.UUID
import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.api.ElderlyChatApi
import com.brinobex.elderly.general.api.ElderlyChatHistoryRepository
import com.brinobex.elderly.general.api.ElderlyChatServiceException
import com.brinobex.elderly.general.api.ElderlyChatSessionExpiredException
import com.brinobex.elderly.general.api.ElderlyChatStreamEvent
import com.brinobex.elderly.general.api.IntentData
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.intent.ReplyIntentExecutionGate
import com.brinobex.elderly.general.voice.AsrErrorTips
import com.brinobex.elderly.general.voice.AvatarVoiceResolver
import com.brinobex.elderly.general.voice.SparkChainASRManager
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import java.io.IOException
import java.net.SocketTimeoutException

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** Buffered, because senders use both tryEmit and emit. */
    internal val _effects = MutableSharedFlow<HomeEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<HomeEffect> = _effects.asSharedFlow()

    internal val _aiFamilyGenerateFailed = MutableStateFlow(false)
    val aiFamilyGenerateFailed: StateFlow<Boolean> = _aiFamilyGenerateFailed.asStateFlow()

    /** Emits once per raised failure and consumes it, for collectors that only show the dialog. */
    val aiFamilyGenerateFailedEvent: Flow<Unit> =
        aiFamilyGenerateFailed.filter { it }.map { consumeAiFamilyGenerateFailed() }

    private val _reminderVisible = MutableStateFlow(false)
    val reminderVisible: StateFlow<Boolean> = _reminderVisible.asStateFlow()

    internal var isAppInBackground = false

    /** The AI-family role home should select once the roles list holds it. */
    internal var pendingAiFamilyRoleId: Long? = null

    fun consumeAiFamilyGenerateFailed() {
        _aiFamilyGenerateFailed.value = false
    }

    /**
     * Selects the given AI-family role on the stage (now, or when the roles arrive) and checks its
     * generation status, raising the failure flag when the server reports status 3. Null does
     * nothing.
     */
    fun showAiFamilyRole(roleId: Long?) {
        roleId ?: return
        val index = _uiState.value.digitalRoles.indexOfFirst { it.id?.toLong() == roleId }
        if (index >= 0) {
            _uiState.update { it.copy(selectedRoleIndex = index) }
            pendingAiFamilyRoleId = null
        } else {
            pendingAiFamilyRoleId = roleId
        }
        viewModelScope.launch { AiFamilyGenerateStatusCheck(roleId, this@HomeViewModel)(this) }
    }

    /** Home shows no health data of its own; the health dashboard loads it. */
    fun loadHealthData(familyId: Long, roleId: Long) = Unit

    fun onAppBackgrounded() {
        isAppInBackground = true
    }

    fun onReminderVisibilityChanged(visible: Boolean) {
        _reminderVisible.value = visible
        if (visible) isAppInBackground = false
    }

    fun onReminderHomeStopped() {
        onReminderVisibilityChanged(false)
    }

    // ----- Digital-role stage, scene opening, login welcome, home guide and badges -----

    /** Every message home shows, by id in arrival order; publishMessages copies it into the state. */
    internal val allMessages = LinkedHashMap<String, ConversationMessage>()
    internal var lastRolesFetchAtMillis = 0L
    internal var rolesJob: Job? = null
    internal var selectRoleJob: Job? = null
    internal var sceneOpeningJob: Job? = null
    internal var familyHighlightJob: Job? = null
    internal var memoriesJob: Job? = null
    internal var preloadJob: Job? = null
    internal val sceneOpeningPlaybackGate = SceneOpeningPlaybackGate()

    /** What a role says on entry: its scene's opening line, or a reply replayed from history. */
    data class EntrySpeech(val text: String, val fromHistory: Boolean)

    init {
        // TTS playback drives the bubbles' playback state and the speaking flag.
        viewModelScope.launch { TTSManager.speakingState.collect(PlaybackStateCollector(this@HomeViewModel)) }
        viewModelScope.launch { TTSManager.pausedState.collect(PausedStateCollector(this@HomeViewModel)) }
        viewModelScope.launch { TTSManager.speakingState.collect(SpeakingStateCollector(this@HomeViewModel)) }
    }

    fun publishMessages() {
        _uiState.update { it.copy(messages = allMessages.values.toList()) }
    }

    /** Loads the roles (the cached list first while none is shown), keeping the current role. */
    fun loadDigitalRoles(preferredRoleId: Int? = null, preserveSelection: Boolean = true, skipCache: Boolean = false) {
        rolesJob?.cancel()
        rolesJob = viewModelScope.launch {
            LoadDigitalRolesTask(this@HomeViewModel, currentAccountRequestIdentity(), preferredRoleId, preserveSelection, skipCache)()
        }
    }

    /**
     * Shows the roles with preferredRoleId selected (a pending AI-family role wins), keeping each
     * role's visible scene. Roles from the server also warm the neighbours' videos.
     */
    fun applyDigitalRoles(roles: List<DigitalRoleItem>, preferredRoleId: Int?, isRemote: Boolean) {
        val familyIndex = pendingAiFamilyRoleId
            ?.let { id -> roles.indexOfFirst { it.id?.toLong() == id } }
            ?.takeIf { it >= 0 }
        if (familyIndex != null) pendingAiFamilyRoleId = null
        _uiState.update { state ->
            state.copy(
                digitalRoles = roles,
                selectedRoleIndex = familyIndex
                    ?: DigitalRoleSelectionLogic.initialIndex(roles, preferredRoleId, state.avatarId),
                sceneIndexes = DigitalRoleSelectionLogic.refreshedSceneIndexes(state.digitalRoles, state.sceneIndexes, roles),
            )
        }
        if (isRemote) {
            preloadJob?.cancel()
            preloadJob = viewModelScope.launch {
                preloadDigitalRoleVideos(getApplication(), _uiState.value.selectedRoleIndex, roles)
            }
        }
    }

    /** The stage settled on a loop page after a swipe: select its role and save the choice. */
    fun onRolePageSettled(page: Int) {
        val state = _uiState.value
        if (state.digitalRoles.isEmpty()) return
        val index = DigitalRoleLoop.indexOf(page, state.digitalRoles.size)
        if (index == state.selectedRoleIndex) return
        _uiState.update { it.copy(selectedRoleIndex = index) }
        val role = state.digitalRoles[index]
        val roleId = role.id ?: return
        val profileId = role.profileId ?: return
        selectRoleJob?.cancel()
        selectRoleJob = viewModelScope.launch {
            SubmitDigitalRoleBlock(roleId, profileId, AppConfig.userId.orEmpty(), role.name.orEmpty(), this@HomeViewModel)()
        }
    }

    fun onSceneIndexChanged(sceneIndex: Int) {
        _uiState.update { state ->
            val roleId = state.digitalRoles.getOrNull(state.selectedRoleIndex)?.id ?: return@update state
            state.copy(sceneIndexes = state.sceneIndexes + (roleId to sceneIndex))
        }
    }

    /** A scene's opening line has no history behind it; history replays come with the chat history. */
    suspend fun resolveEntrySpeech(role: DigitalRoleItem, text: String): EntrySpeech = EntrySpeech(text.trim(), false)

    /**
     * The stage settled on a scene: when home may speak, posts and speaks its opening line (once
     * per key in a row), then submits a shown opening to the chat host once per user and scene.
     */
    suspend fun showSceneOpening(role: DigitalRoleItem, text: String) {
        val state = _uiState.value
        if (!showSceneOpeningTask(this, role, state, AppConfig.isLogin, showingIntentSpeech = false)) return
        val sceneIndex = role.id?.let(state.sceneIndexes::get) ?: 0
        val scene = role.sceneVideoConfigs().getOrNull(sceneIndex)
        val key = SceneOpeningKey(role.id, role.profileId, scene?.id, scene?.videoUrl, text)
        val speech = Ref.ObjectRef<EntrySpeech?>()
        val finished = Ref.BooleanRef()
        sceneOpeningJob?.cancel()
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { sceneOpeningTask(role, text, speech, key, finished) }
        sceneOpeningJob = job
        job.join()
        val shown = speech.element?.takeIf { !it.fromHistory && it.text.isNotBlank() } ?: return
        val userId = AppConfig.userId.orEmpty()
        val sceneId = role.sceneIdAt(sceneIndex) ?: return
        if (SceneOpeningSubmitStore.tryBegin(userId, sceneId)) {
            viewModelScope.launch { submitSceneOpeningOnce(userId, sceneId, shown.text) }
        }
    }

    /** The welcome after login: the current scene greets again even if it greeted before. */
    fun showLoginWelcome(token: String) {
        logI("登录欢迎：token=$token", "HomeViewModel")
        sceneOpeningPlaybackGate.reset()
    }

    /** Home came on screen: roles, the guide decision from login, and the two entry badges. */
    fun onHomeShown() {
        loadDigitalRoles()
        if (AiFamilyGuideEntryCoordinator.consumePendingHomeGuide(AppConfig.userId.orEmpty())) {
            _uiState.update { it.copy(showHomeGuide = true) }
        }
        refreshFamilyHighlight()
        checkV6MemoriesUpdate()
    }

    fun dismissHomeGuide() {
        _uiState.update { it.copy(showHomeGuide = false) }
    }

    fun refreshFamilyHighlight() {
        if (familyHighlightJob?.isActive == true) return
        val userId = AppConfig.userId ?: return
        familyHighlightJob = viewModelScope.launch { refreshAiFamilyHighlight(userId, this@HomeViewModel) }
    }

    /** The time-record badge: whether the memories space has something new. */
    fun checkV6MemoriesUpdate() {
        memoriesJob?.cancel()
        memoriesJob = viewModelScope.launch {
            try {
                val hasUpdate = ApiService.checkV6MemoriesUpdate().hasUpdate == true
                _uiState.update { it.copy(hasMemoriesUpdate = hasUpdate) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("回忆空间更新检查失败：${e.message}", "HomeViewModel")
            }
        }
    }

    /** Asks the page for a permission and waits for the answer. */
    suspend fun requestIntentPermission(permission: AppPermission): Boolean {
        val result = CompletableDeferred<Boolean>()
        _effects.emit(HomeEffect.RequestPermission(permission, result))
        return result.await()
    }

    internal fun dispatchResultHandler(): suspend (AppPermission) -> Boolean = IntentPermissionRequestFirst(this)

    internal fun dispatchAiResultHandler(): suspend (AppPermission) -> Boolean = IntentPermissionRequestSecond(this)

    // chat

    internal var pendingIntent: IntentData? = null
    internal var normalIntentGate: ReplyIntentExecutionGate? = null
    internal var responseJob: Job? = null
    internal var normalIntentJob: Job? = null
    internal var historyJob: Job? = null
    internal var historyLoaded = false
    internal var historyLoadedSceneId: String? = null
    private var historyPageIndex = 0

    /** Creates or updates the assistant bubble with this id and shows it. */
    fun updateAssistant(id: String, text: String, final: Boolean) {
        allMessages[id] = allMessages[id]?.copy(text = text, isFinal = final)
            ?: ConversationMessage(id, ConversationRole.ASSISTANT, text, final)
        publishMessages()
    }

    /** Hold-to-talk pressed (called off the main thread): starts recognition; an error text or null. */
    fun startRecording(): String? {
        val started = SparkChainASRManager.startListening(
            onResult = { partial -> logI("首页实时识别：$partial", "HomeViewModel") },
            onComplete = RecognizedTextHandler(this),
            onError = AsrErrorHandler(this),
        )
        if (!started) return "语音识别暂不可用，请稍后再试"
        _uiState.update { it.copy(isPressingToTalk = true) }
        return null
    }

    /** Released to send: the recording ends and the final transcript arrives at handleRecognizedText. */
    fun stopRecording(): String? {
        _uiState.update { it.copy(isPressingToTalk = false) }
        SparkChainASRManager.stopListening(cancel = false)
        return null
    }

    fun cancelRecording() {
        _uiState.update { it.copy(isPressingToTalk = false) }
        SparkChainASRManager.stopListening(cancel = true)
    }

    /** The final transcript of a recording: an empty one gets the not-heard tip, else a chat turn. */
    fun handleRecognizedText(text: String) {
        val words = text.trim()
        if (words.isEmpty()) return handleAsrError(0, "")
        followupTurn?.let { return answerAnnouncement(it, words) }
        viewModelScope.launch { startChat(words, fromRecording = true) }
    }

    fun handleAsrError(code: Int, message: String) {
        UmengEvents.chatFailed("asr", code.toString())
        _uiState.update {
            it.copy(
                isPressingToTalk = false,
                connectionState = MultimodalConnectionState.ERROR,
                modelResponseVersion = it.modelResponseVersion + 1,
            )
        }
        _effects.tryEmit(HomeEffect.ShowMessage(AsrErrorTips.of(code, message)))
    }

    /** Runs one streamed turn for the text, replacing any turn still running. */
    fun startChat(text: String, fromRecording: Boolean) {
        responseJob?.cancel()
        val state = _uiState.value
        val role = state.digitalRoles.getOrNull(state.selectedRoleIndex)
        val sceneId = role?.let { it.sceneIdAt(it.id?.let(state.sceneIndexes::get) ?: 0) }
        // Started lazily so responseJob holds this turn before its first line runs.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            runStartChat(
                isAutoUserQuestion = false,
                text = text,
                fromRecording = fromRecording,
                requestVoice = role?.let { AvatarVoiceResolver.voiceNameForDigitalRole(it) },
                requestVoiceType = role?.voiceType,
                requestVoicePlatform = role?.voice?.platform,
                requestSceneId = sceneId,
            )
        }
        responseJob = job
        job.start()
    }

    /**
     * Streams the reply for the text on the user's chat session. An expired session (HTTP 404) is
     * recreated and the request sent once more, but only while no token has arrived yet.
     */
    internal suspend fun collectChatWithRetry(
        text: String,
        sceneId: String?,
        onRequestStarted: () -> Unit,
        onEvent: suspend (ElderlyChatStreamEvent) -> Unit,
    ) {
        val userId = AppConfig.userId.orEmpty()
        val receivedTokens = Ref.BooleanRef()
        val collector = ChatEventCollector(receivedTokens, userId, onEvent)
        val session = ElderlyAiSessionManager.getOrCreate(userId)
        try {
            ElderlyChatApi.streamChat(session.sessionId, userId, text, sceneId = sceneId, onRequestStarted = onRequestStarted)
                .collect { collector(it) }
        } catch (e: ElderlyChatSessionExpiredException) {
            if (receivedTokens.element) throw e
            logI("对话会话已过期，重建后重试", "HomeViewModel")
            val recreated = ElderlyAiSessionManager.recreate(userId)
            ElderlyChatApi.streamChat(recreated.sessionId, userId, text, sceneId = sceneId, onRequestStarted = onRequestStarted)
                .collect { collector(it) }
        }
    }

    /** Runs the model's intent (navigation, call, reminder…) in a job of its own. */
    fun dispatchModelIntent(intentData: IntentData, fromRecording: Boolean) {
        normalIntentJob?.cancel()
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            DispatchModelIntentTask(this@HomeViewModel, intentData, fromAiService = fromRecording)()
        }
        normalIntentJob = job
        job.start()
    }

    /** The text shown (and spoken) in the reply bubble when a turn fails. */
    fun chatFailureMessage(error: Throwable): String = when (error) {
        is ElderlyChatServiceException -> error.message ?: "对话服务暂时不可用，请稍后再试"
        is SocketTimeoutException -> "网络有点慢，请稍后再试"
        is IOException -> "网络连接不太稳定，请检查网络后重试"
        else -> "抱歉，我暂时无法回答，请稍后再试"
    }

    /** A call the model asked for could not be placed: tell the user and say it. */
    fun showCallFailure(message: String) {
        _effects.tryEmit(HomeEffect.ShowMessage(message))
        TTSManager.speak(message, interruptIfSpeaking = true, sourceResId = R.string.tts_source_home_chat_failure)
    }

    /** Home keeps no reminder availability of its own yet; a turn that synced reminders lands here. */
    fun refreshReminderAvailability() = Unit

    /** Loads the newest history page beside the live messages (cached first, then the network). */
    fun loadHistory() {
        val sceneId = _uiState.value.let { s -> s.digitalRoles.getOrNull(s.selectedRoleIndex)?.let { it.sceneIdAt(it.id?.let(s.sceneIndexes::get) ?: 0) } }
        historyJob?.cancel()
        historyPageIndex = 0
        _uiState.update { it.copy(isHistoryLoading = true) }
        historyJob = viewModelScope.launch {
            try {
                ElderlyChatHistoryRepository.observe(AppConfig.userId.orEmpty(), sceneId)
                    .collect(LoadHistoryCollector(this@HomeViewModel, sceneId.orEmpty()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("读取对话历史失败：${e.message}", "HomeViewModel")
                _uiState.update { it.copy(isHistoryLoading = false) }
            }
        }
    }

    /** The list's spinner asks for the page before the oldest one shown. */
    fun loadMoreHistory() {
        val state = _uiState.value
        if (!historyLoaded || state.isHistoryLoading || !state.hasMoreHistory) return
        val page = historyPageIndex + 1
        _uiState.update { it.copy(isHistoryLoading = true) }
        historyJob = viewModelScope.launch {
            try {
                val data = ElderlyChatHistoryRepository.loadPage(AppConfig.userId.orEmpty(), page, historyLoadedSceneId?.ifEmpty { null })
                historyPageIndex = page
                _uiState.update {
                    it.copy(
                        historyMessages = it.historyMessages.prependOlderMessages(data.toConversationMessages(page)),
                        isHistoryLoading = false,
                        hasMoreHistory = data.hasMore,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("读取更早的对话历史失败：${e.message}", "HomeViewModel")
                _uiState.update { it.copy(isHistoryLoading = false) }
            }
        }
    }

    /** The bubble replay under way, if any; its completion only counts while it is this one. */
    internal var replayPlayback: AnnouncementPlayback? = null

    /** A tap on an assistant bubble: replays its text, or pauses / resumes the replay under way. */
    fun onMessageClick(message: ConversationMessage) {
        if (message.role != ConversationRole.ASSISTANT || message.text.isBlank()) return
        val current = replayPlayback
        if (current != null && !current.finished && current.messageId == message.id && TTSManager.speakingState.value) {
            if (TTSManager.pausedState.value) TTSManager.resumePlayback() else TTSManager.pausePlayback()
            return
        }
        current?.finish()
        val playback = AnnouncementPlayback(message.id)
        replayPlayback = playback
        _uiState.update { it.copy(playbackMessageId = message.id) }
        val started = TTSManager.speak(message.text, interruptIfSpeaking = true) {
            viewModelScope.launch { toggleModelReplyPlaybackOnComplete(playback, this@HomeViewModel, message.id) }
        }
        if (!started) toggleModelReplyPlaybackReplayFinished(playback, this, message.id)
    }

    internal fun toggleModelReplyPlaybackReplayFinished(replay: AnnouncementPlayback, viewModel: HomeViewModel, messageId: String) {
        replay.finish()
        if (viewModel.replayPlayback !== replay) return
        viewModel.replayPlayback = null
        viewModel._uiState.update { if (it.playbackMessageId == messageId) it.copy(playbackMessageId = null) else it }
    }

    internal val announcementCoordinator = AnnouncementCoordinator()
    internal var proactiveJob: Job? = null
    internal var markedReadMessageId: String? = null
    /** The announcement waiting for the user's spoken reply, as its next step. */
    private var followupTurn: AnnouncementTurn? = null

    init {
        // A login session starts the announcement of unread messages.
        viewModelScope.launch {
            AnnouncementSessionStore.session.collect { session -> if (session != null) announceUnreadMessages() }
        }
    }

    /** Announces the newest unread message once per login session, unless home is busy talking. */
    fun announceUnreadMessages() {
        val session = AnnouncementSessionStore.session.value ?: return
        if (proactiveJob != null || responseJob != null) return
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val page = try {
                ApiService.getV4Messages(page = 1, pageSize = 1, unreadOnly = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logAnnouncement("读取未读消息失败：${e.message}")
                null
            }
            val message = page?.items?.firstOrNull()
            val key = "message-${message?.messageId}"
            if (message?.messageId == null || key in session.handledStartupKeys) {
                proactiveJob = null
                return@launch
            }
            AnnouncementSessionStore.markStartupHandled(key)
            val context = NotificationContext(
                source = "startup",
                messageId = message.messageId.toString(),
                senderType = "agency",
                senderName = message.agencyName.orEmpty(),
                title = message.title.orEmpty(),
                unreadCount = page.unreadCount ?: 1,
                messageType = message.type.orEmpty(),
            )
            val turn = AnnouncementTurn(UUID.randomUUID().toString(), null, session, context)
            announcementCoordinator.begin(turn)
            ProactiveRequestBlock(turn, null, this@HomeViewModel, "entry")()
        }
        proactiveJob = job
        job.start()
    }

    /** The user's reply to an announcement goes to its next step. */
    private fun answerAnnouncement(turn: AnnouncementTurn, text: String) {
        followupTurn = null
        announcementCoordinator.begin(turn)
        proactiveJob?.cancel()
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            ProactiveRequestBlock(turn, text, this@HomeViewModel, "followup")()
        }
        proactiveJob = job
        job.start()
    }

    /**
     * Shows an accepted announcement result: speaks its reply, then (playProactiveResultComplete)
     * opens its page or runs the normal intent it came back with. A result that still asks waits
     * for the user's reply; one that read the message marks it read.
     */
    internal fun playProactiveResult(turn: AnnouncementTurn, assistantId: String, result: MessageProactiveResult) {
        val playback = AnnouncementPlayback(assistantId)
        val route = if (result.action == "open") AppRoutes.MESSAGE_LIST else ""
        val executeNormalIntent = !result.messageProactive && result.normalTaskCompleted && result.normalIntent != null
        followupTurn = if (result.messageProactive && !result.taskCompleted) {
            turn.copy(id = UUID.randomUUID().toString(), step = (turn.step ?: 0) + 1)
        } else {
            null
        }
        if (result.action == "read" && markedReadMessageId != turn.context.messageId) {
            markedReadMessageId = turn.context.messageId
            turn.context.messageId.toLongOrNull()?.let { id ->
                viewModelScope.launch { MarkProactiveMessageReadTask(this@HomeViewModel, id, turn.context.messageId)() }
            }
        }
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.READY,
                awaitingUserReply = followupTurn != null,
                pendingAssistantId = null,
                modelResponseVersion = it.modelResponseVersion + 1,
            )
        }
        val onDone = {
            viewModelScope.launch {
                playProactiveResultStarted(this@HomeViewModel, playback, route, executeNormalIntent, result.normalIntent, assistantId)
            }
            Unit
        }
        val reply = result.reply?.takeIf { it.isNotBlank() }
        if (reply == null || !TTSManager.speak(reply, interruptIfSpeaking = true, onComplete = onDone)) onDone()
    }

    fun stopOwnedProactiveWork() {
        proactiveJob?.cancel()
        proactiveJob = null
        followupTurn = null
        announcementCoordinator.clear()
        _uiState.update { it.copy(awaitingUserReply = false, pendingAssistantId = null) }
    }
}
