/*
 * Exercises the voice-call screen against the shared backend with Robolectric's microphone fed a
 * generated signal. A shared counter, set by speak(), makes the next reads a loud 16-bit square
 * wave; reads after those are silence. Each test logs in its own phone number, sets the microphone
 * permission, launches from the launcher and taps "电话". Checks combine on-screen text,
 * TTSManager's speaking state and counts of "WS Start" and "WS Stop" in the backend's call log;
 * the counts are taken as differences from an earlier read, because that log is shared. tearDown
 * clears the audio source and stops TTSManager so neither carries into the next test.
 */
package com.brinobex.elderly.general.ui.voicecall

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.voice.TTSManager
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The full-duplex voice call from home against the stand-in dialog service (stubs/backend VoiceCallArea). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class VoiceCallFlowTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * A getter, so each use fetches the current test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandInBackend.shared
    /**
     * Read from the backend's seed on each access: the same list its recognition socket hands out.
     */
    private val transcripts get() = backend.seed["asr_transcripts"].asJsonArray.map { it.asString }

    /** 100 ms microphone chunks still to be loud: the user speaking into Robolectric's microphone. */
    private val loudChunks = AtomicInteger()

    @Before
    fun setUp() {
        // Resets app state before the audio source is installed; the source then answers every
        // AudioRecord read until tearDown clears it.
        resetAppState(app)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // getAndUpdate returns the count before lowering it and never takes it below zero.
                // So after speak(8), exactly the next 8 reads are loud, and every read after that
                // is silent until speak is called again.
                val level = if (loudChunks.getAndUpdate { maxOf(0, it - 1) } > 0) 6000 else 0
                // Fills sizeInBytes / 2 16-bit samples; with an odd size, the last byte is left as
                // it was.
                for (i in 0 until sizeInBytes / 2) {
                    // A square wave with a 16-sample period: samples 0–7 of each period are +level
                    // and 8–15 are -level, so a loud read swings ±6000 and a quiet one is all
                    // zeros.
                    val sample = if (i % 16 < 8) level else -level
                    // Little-endian PCM, low byte first: for 6000 (0x1770) that is 0x70 then 0x17;
                    // for -6000 it is 0x90 then 0xE8.
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                // Always reports the whole request as read, so the reader never sees a short or
                // failed read.
                return sizeInBytes
            }
        })
    }

    @After
    fun tearDown() {
        // Without clearing, this source would keep feeding later tests in the same process.
        ShadowAudioRecord.clearSource()
        // TTSManager is reached statically, so stopping it keeps a reply that is still speaking
        // from leaving speakingState true for the next test.
        TTSManager.stop()
    }

    /**
     * Arms the given number of loud reads; calling it again replaces any reads still pending
     * rather than adding to them.
     */
    private fun speak(chunks: Int = 8) = loudChunks.set(chunks)

    /**
     * Counts every "WS Start" the backend has logged, from all tests, so callers compare against a
     * count taken before.
     */
    private fun startsOfDialog() = backend.calls.count { it == "WS Start" }

    /**
     * The permission is granted or denied before launch, so the app sees it from its first check;
     * the caller owns the returned scenario and closes it.
     */
    private fun openVoiceCall(phone: String, micGranted: Boolean = true): androidx.test.core.app.ActivityScenario<MainActivity> {
        loginThroughBackend(app, backend, phone)
        if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = launchFromLauncher(app)
        compose.waitForText("电话")
        compose.onNodeWithText("电话").performClick()
        return scenario
    }

    /**
     * Matches by substring and accepts any number of matching nodes; waits 15 seconds unless told
     * otherwise.
     */
    private fun waitForTextContaining(text: String, timeoutMillis: Long = 15000) = compose.waitUntil(timeoutMillis) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun callConnectsListensAndHoldsATurnSpokenAloud() {
        val starts = startsOfDialog()
        openVoiceCall("13400000001").use {
            compose.waitForText("您说，我正在听")
            compose.waitForText("● 正在聆听")
            // Opening the call must cause exactly one new dialog start.
            assertEquals(starts + 1, startsOfDialog())

            speak()
            // The backend's socket hands out transcripts in rotation across all tests, so which
            // one this turn gets is not known in advance; the wait accepts any of them shown as
            // the user's line.
            compose.waitUntil(8000) { transcripts.any { t -> compose.onAllNodes(hasText("我：$t")).fetchSemanticsNodes().isNotEmpty() } }
            // Picks the transcript that appeared, so the reply check can name it.
            val transcript = transcripts.first { compose.onAllNodes(hasText("我：$it")).fetchSemanticsNodes().isNotEmpty() }
            // The AI's line must quote back what the user said.
            waitForTextContaining("AI：您说“$transcript”")
            // The reply must also be spoken aloud, seen as TTSManager's speaking state turning
            // true.
            compose.waitForApp(8000) { TTSManager.speakingState.value }
        }
    }

    @Test
    fun speakingOverTheReplyStopsIt() {
        openVoiceCall("13400000002").use {
            compose.waitForText("您说，我正在听")
            speak()
            // This text shows once a reply is under way; the next wait confirms that speech itself
            // has started.
            compose.waitForText("我正在说，可随时打断")
            compose.waitForApp(8000) { TTSManager.speakingState.value }
            // Long enough that the next turn's reply doesn't start before the checks below.
            speak(30)
            // Loud input during the reply must end speech, seen as the speaking state going false.
            compose.waitForApp(8000) { !TTSManager.speakingState.value }
            compose.waitForText("您说，我正在听")
        }
    }

    @Test
    fun withoutTheMicrophoneTheCallDoesNotStartAndSaysWhy() {
        // No dialog may start without the microphone, so this count is compared again at the end.
        val starts = startsOfDialog()
        openVoiceCall("13400000003", micGranted = false).use { scenario ->
            compose.waitForApp {
                var requested = false
                scenario.onActivity { requested = shadowOf(it).lastRequestedPermission != null }
                requested
            }
            // The test answers the recorded request itself, denying every permission it named,
            // through the activity's onRequestPermissionsResult.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
                )
            }
            compose.waitForText("需要麦克风权限才能进行全双工语音通话")
            compose.onNodeWithText("连接遇到问题").assertExists()
            compose.onNodeWithText("重新连接").assertExists()
            // Still the baseline: the denied permission started no dialog.
            assertEquals(starts, startsOfDialog())
        }
    }

    @Test
    fun leavingReleasesTheSessionAndResumesTheWakeWord() {
        // The voice assistant app, which releases its wake-word microphone when asked.
        shadowOf(app).grantPermissions(CONTROL_WAKE_WORD)
        // Answers the pause broadcast with RESULT_OK, the result code an ordered broadcast's
        // sender reads back.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                resultCode = Activity.RESULT_OK
            }
        }, IntentFilter(ACTION_PAUSE), Context.RECEIVER_EXPORTED)
        openVoiceCall("13400000004").use {
            compose.waitForText("您说，我正在听")
            // Baseline of stops, taken while the call is live.
            val stops = backend.calls.count { it == "WS Stop" }
            compose.onNodeWithContentDescription("退出通话").performClick()
            compose.waitForText("电话")
            // Leaving must produce exactly one new "WS Stop".
            compose.waitForApp { backend.calls.count { it == "WS Stop" } == stops + 1 }
            // After leaving, the app must also broadcast the resume action.
            compose.waitForApp { shadowOf(app).broadcastIntents.any { it.action == ACTION_RESUME } }
        }
    }

    /**
     * These strings are matched by exact name against the permission and actions the app uses, so
     * they must agree character for character.
     */
    private companion object {
        const val CONTROL_WAKE_WORD = "com.brinobex.voice.assistant.permission.CONTROL_WAKE_WORD"
        const val ACTION_PAUSE = "com.brinobex.voice.assistant.action.PAUSE_WAKE_WORD_FOR_VOICE_CALL"
        const val ACTION_RESUME = "com.brinobex.voice.assistant.action.RESUME_WAKE_WORD_AFTER_VOICE_CALL"
    }
}
