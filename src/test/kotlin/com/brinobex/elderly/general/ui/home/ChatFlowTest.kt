package com.brinobex.elderly.general.ui.home

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.multimodal.ConversationRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10, J11, J15 from the app's start, logged in on the stand-in: the home chat turn, its intents and history. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() {
        resetAppState(app)
        // No location: a turn goes out without coordinates rather than waiting for a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Logs [phone] in, starts the app from the launcher and hands [block] home's view model. */
    private fun onHome(phone: String, block: (HomeViewModel) -> Unit) {
        loginThroughBackend(app, backend, phone)
        launchFromLauncher(app).use { scenario ->
            lateinit var vm: HomeViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[HomeViewModel::class.java] }
            block(vm)
        }
    }

    private fun HomeViewModel.assistantText(): String? =
        uiState.value.messages.lastOrNull { it.role == ConversationRole.ASSISTANT && it.isFinal }?.text

    private fun streamCalls() = backend.calls.count { it == "POST /api/v1/chat/stream" }

    @Test
    fun recognizedTextStreamsTheReplyIntoABubble() = onHome("13200000001") { vm ->
        vm.handleRecognizedText("今天天气怎么样")
        compose.waitUntil(5000) { vm.assistantText() != null }
        assertEquals(listOf("今天天气怎么样"), vm.uiState.value.messages.filter { it.role == ConversationRole.USER }.map { it.text })
        assertEquals("我听到您说“今天天气怎么样”。有什么需要，随时告诉我。", vm.assistantText())
    }

    @Test
    fun recordingIsRecognizedOnTheAsrSocketAndAnswered() = onHome("13200000005") { vm ->
        assertEquals(null, vm.startRecording())
        Thread.sleep(500) // the microphone's silence streams up while the button is held
        vm.stopRecording()
        compose.waitUntil(10000) { vm.assistantText() != null }
        val said = vm.uiState.value.messages.single { it.role == ConversationRole.USER }.text
        assertTrue(said in backend.seed["asr_transcripts"].asJsonArray.map { it.asString })
        assertTrue("GET /v1" in backend.calls)
        assertEquals("我听到您说“$said”。有什么需要，随时告诉我。", vm.assistantText())
    }

    @Test
    fun doneIntentOpensItsPage() = onHome("13200000002") { vm ->
        vm.handleRecognizedText("帮我打开消息")
        compose.waitUntil(5000) { "POST /api/elder/v4/messages" in backend.calls }
        assertEquals("好的，这就为您打开消息页面。", vm.assistantText())
    }

    @Test
    fun expiredSessionIsRecreatedAndTheTurnRetried() = onHome("13200000003") { vm ->
        ElderlyAiSessionManager.updateSessionId(AppConfig.userId!!, "session-the-server-forgot")
        val before = streamCalls()
        vm.handleRecognizedText("今天天气怎么样")
        compose.waitUntil(5000) { vm.assistantText() != null }
        assertEquals(2, streamCalls() - before)
        assertEquals("我听到您说“今天天气怎么样”。有什么需要，随时告诉我。", vm.assistantText())
    }

    @Test
    fun historyLoadsOlderTurnsBesideTheLiveOnes() = onHome("13200000004") { vm ->
        vm.handleRecognizedText("今天天气怎么样")
        compose.waitUntil(5000) { vm.assistantText() != null }
        val live = vm.uiState.value.messages
        vm.loadHistory()
        compose.waitUntil(5000) { vm.uiState.value.historyMessages.isNotEmpty() && !vm.uiState.value.isHistoryLoading }
        assertTrue(vm.uiState.value.historyMessages.any { it.text == "早上好" })
        assertEquals(live, vm.uiState.value.messages)
    }
}
