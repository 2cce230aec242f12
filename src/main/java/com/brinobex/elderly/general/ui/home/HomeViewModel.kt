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

    // ----- The page's chat callbacks; the chat turn (recording, recognition, replay) fills these in -----

    /** Starts recording for hold-to-talk; returns an error to show, or null once recording. */
    fun startRecording(): String? = "语音识别暂不可用"

    /** Ends the recording and sends it for recognition; returns an error to show, or null. */
    fun stopRecording(): String? = null

    fun cancelRecording() = Unit

    /** A tap on a reply bubble: plays, pauses or resumes that reply. */
    fun onMessageClick(message: ConversationMessage) = Unit
}
