package com.brinobex.elderly.general

import android.Manifest
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.nav.StartDestination
import com.brinobex.elderly.general.testing.FakeAndroidKeyStore
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.sendCode
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.testing.holdToTalk
import com.brinobex.elderly.general.voice.SparkChainASRManager
import com.brinobex.elderly.general.voice.TTSManager
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host part (README): starts the stand-in backend (stubs/backend) and points the
 * app at it, launches MainActivity from the launcher intent, waits until idle, saves each window as
 * target/start-N.png and prints the route it opened on and the backend calls made. With
 * -Dstart.phone=<number> it first agrees to the consent dialog and logs that number in through the
 * login screen with the code the stand-in sends; -Dstart.tap=<text> then taps that text (a home action)
 * before the windows are saved; -Dstart.talk=true holds the talk button and waits for the spoken reply.
 * Not a test (its name keeps it out of `mvn test`);
 * run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun start() {
        val backend = StandInBackend.shared
        // Robolectric has no "AndroidKeyStore"; SecureTokenStore needs one to keep the token.
        FakeAndroidKeyStore.install()
        launchFromLauncher(ApplicationProvider.getApplicationContext()).use {
            System.getProperty("start.phone")?.let { phone ->
                compose.onNodeWithText("同意").performClick()
                compose.onNodeWithText("请输入验证码").performTextInput(compose.sendCode(backend, phone))
                compose.onNodeWithText("登录/注册").performClick()
                compose.waitForText("扫一扫")
            }
            System.getProperty("start.tap")?.let { compose.onNodeWithText(it).performClick() }
            if (System.getProperty("start.talk") != null) talk()
            compose.waitForIdle()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { index ->
                val bitmap = compose.onAllNodes(isRoot())[index].captureToImage().asAndroidBitmap()
                File("target/start-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("route: ${StartDestination.route()}")
            println("backend calls: ${backend.calls}")
        }
    }

    /** Holds 按住说话 for 1.5 s with the microphone granted (it records silence here; the stand-in's socket hears a transcript), then lets the reply stream and be spoken. */
    private fun talk() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.holdToTalk(app) { SparkChainASRManager.isListening() }
        var spoke = false
        compose.waitUntil(20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            spoke = spoke || TTSManager.speakingState.value
            spoke && !TTSManager.speakingState.value
        }
        println("reply spoken: $spoke")
    }
}
