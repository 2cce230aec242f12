/*
 * Exercises the home voice chat under Robolectric. Tests sign in through the shared
 * StandInBackend, or in one case through the login screen, reach the hold-to-talk home, and drive
 * turns either by holding the talk button or by calling HomeViewModel.handleRecognizedText
 * directly. The expected reply text is built by replyTo, and waits go through waitWithClock, which
 * advances the main looper 50 ms per poll so that timers such as speech completion fire. Speech is
 * observed through TTSManager's speaking and paused state, and backend effects through its call
 * log; @After clears the process-wide microphone source and speech so neither carries over.
 */
package com.brinobex.elderly.general.ui.home

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.testing.FakeAndroidKeyStore
import com.brinobex.elderly.general.testing.holdToTalk
import com.brinobex.elderly.general.testing.toastsShown
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.sendCode
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.voice.TTSManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The home chat from the app's start, logged in on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ChatFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandInBackend.shared
    /**
     * Must match the reply text character for character, since it is searched for as a substring
     * of the bubbles.
     */
    private fun replyTo(said: String) = "我听到您说“$said”。有什么需要，随时告诉我。"

    @Before
    fun freshInstall() {
        resetAppState(app)
        // No location permission: a turn goes out without coordinates (with it, the code waits up
        // to 15 s for a fix that Robolectric never gives).
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun quiet() {
        // These are static and outlive the test: a failing audio source or ongoing speech would
        // otherwise affect the next test.
        ShadowAudioRecord.clearSource()
        TTSManager.stop()
    }

    private fun home(phone: String): ActivityScenario<MainActivity> {
        loginThroughBackend(app, backend, phone)
        // The talk button's label marks home as ready.
        return launchFromLauncher(app).also { compose.waitForText("按住说话") }
    }

    private fun ActivityScenario<MainActivity>.vm(): HomeViewModel {
        lateinit var vm: HomeViewModel
        // onActivity runs the block synchronously, so vm is set before it is returned;
        // ViewModelProvider on the activity gives back the instance the screen holds.
        onActivity { vm = ViewModelProvider(it)[HomeViewModel::class.java] }
        return vm
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits while the device's clock runs on: the main looper's timers (TTS completion, delays) fire as on a phone. */
    private fun waitWithClock(timeoutMillis: Long = 15000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis) {
        // Without moving the main looper's clock forward, delayed main-thread posts would never
        // run and these waits would time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }


    private fun waitShown(text: String) = waitWithClock { shown(text) }

    @Test
    fun heldTalkButtonIsRecognizedAndTheReplyStreamsIntoABubbleAndIsSpoken() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home("13900000101").use { scenario ->
            val vm = scenario.vm()
            // Holds the button until the view model reports the press, so recording has really
            // started before release.
            compose.holdToTalk(app) { vm.uiState.value.isPressingToTalk }
            // The backend's seed lists the transcripts it may return; whichever one is shown
            // decides the expected reply.
            val transcripts = backend.seed["asr_transcripts"].asJsonArray.map { it.asString }
            waitWithClock { transcripts.any(::shown) }
            val said = transcripts.first(::shown)
            waitShown(replyTo(said))
            assertTrue("GET /v1" in backend.calls)
            // Speech must start and then finish; the second wait relies on waitWithClock advancing
            // time so that completion is delivered.
            waitWithClock { TTSManager.speakingState.value }
            waitWithClock { !TTSManager.speakingState.value }
        }
    }

    @Test
    fun aRecordingThatHeardNothingShowsTheAsrTip() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns a negative count, so each read fails and recording ends at once.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -3
        })
        home("13900000102").use { scenario ->
            // The microphone fails at once: the recording ends by itself and the tip shows while
            // the button is held (let go before the start returned, the press would be too short).
            compose.holdToTalk(app) { "没听清您说的话，请再靠近一点，慢慢说一遍" in toastsShown() }
        }
    }

    @Test
    fun historyLoadsBesideTheLiveTurnAndARepliesReplayPausesAndResumes() = home("13900000103").use { scenario ->
        val vm = scenario.vm()
        // Skips recording: the text enters the view model as if it had been recognized.
        vm.handleRecognizedText("今天天气怎么样")
        waitShown(replyTo("今天天气怎么样"))
        compose.onNodeWithText("历史记录").performClick()
        waitWithClock {
            // Scrolls the list that holds the live reply to the older history reply, which shows
            // that both sit in one list; this is polled because history loads asynchronously.
            runCatching { compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(replyTo("今天天气怎么样"), substring = true))).performScrollToNode(hasText("早上好！今天天气不错", substring = true)) }.isSuccess
        }
        assertTrue(shown(replyTo("今天天气怎么样")))

        val reply = compose.onNodeWithText("早上好！今天天气不错", substring = true)
        // Three taps on the same reply start, pause and resume playback; after that it plays to
        // the end and the playback id clears.
        reply.performClick()
        waitWithClock { TTSManager.speakingState.value && vm.uiState.value.playbackMessageId != null }
        reply.performClick()
        waitWithClock { TTSManager.pausedState.value }
        reply.performClick()
        waitWithClock { !TTSManager.pausedState.value }
        waitWithClock { vm.uiState.value.playbackMessageId == null }
    }

    @Test
    fun anUnreadMessageIsAnnouncedAfterLoginAndReadOnRequest() {
        // The fake keystore is installed before launch because this test logs in through the
        // screens instead of loginThroughBackend.
        FakeAndroidKeyStore.install()
        launchFromLauncher(app).use { scenario ->
            compose.onNodeWithText("同意").performClick()
            // sendCode returns the verification code, which is then typed into the code field.
            val code = compose.sendCode(backend, "13900000104")
            compose.onNodeWithText("请输入验证码").performTextInput(code)
            compose.onNodeWithText("登录/注册").performClick()
            // The unread-message prompt appears after login without any input.
            waitShown("是阳光社区发来的，要听听吗？")
            scenario.vm().handleRecognizedText("好，读给我听")
            waitShown("好的，消息是：书法交流会报名提醒。")
            // Reading the message aloud must also mark it read on the backend.
            waitWithClock { "POST /api/elder/v3/messages/read" in backend.calls }
        }
    }

    @Test
    fun voiceIntentsCallAContactAndOpenAPage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        // Registers Contacts under the contacts authority so that the app's contact lookup reaches
        // it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        home("13900000105").use { scenario ->
            val vm = scenario.vm()
            vm.handleRecognizedText("打电话给王小明")
            val started = mutableListOf<Intent>()
            waitWithClock {
                // Each poll drains every started intent into the list, since the call can come
                // after other starts.
                generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started)
                started.any { it.action == Intent.ACTION_CALL }
            }
            // single also fails the test if more than one call was placed.
            assertEquals("tel:13912345678", started.single { it.action == Intent.ACTION_CALL }.data.toString())

            vm.handleRecognizedText("帮我打开消息")
            waitShown("书法交流会报名提醒")
        }
    }

    @Test
    fun anExpiredSessionIsRecreatedAndTheTurnSentOnceMore() = home("13900000106").use { scenario ->
        ElderlyAiSessionManager.updateSessionId(AppConfig.userId!!, "session-the-server-forgot")
        val streams = { backend.calls.count { it == "POST /api/v1/chat/stream" } }
        val before = streams()
        scenario.vm().handleRecognizedText("今天天气怎么样")
        waitShown(replyTo("今天天气怎么样"))
        // Exactly two stream POSTs: the rejected one and the resend.
        assertEquals(2, streams() - before)
    }

    /** The device's contacts: 王小明 with one number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                // The first selection argument arrives wrapped in % wildcards, which are trimmed;
                // e.g. an argument %X% becomes X, and if the stored name contains X one row with
                // the number is returned, while an empty or missing argument returns no rows.
                val name = args?.firstOrNull().orEmpty().trim('%')
                if (name.isNotEmpty() && "王小明".contains(name)) addRow(arrayOf("13912345678"))
            }
        /**
         * The write methods do nothing, since the test only reads contacts.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
