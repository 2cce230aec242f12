package scratch

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.general.voice.TtsSettings
import com.brinobex.elderly.general.voice.TtsProvider
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TtsScratchTest {
    @Test
    fun bothEngines() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PrivacyConsentManager.grantConsent(app)
        val bytes = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> bytes.addAndGet(data.size) }
        println("init " + TTSManager.init(app))
        println("provider " + TtsSettings.current.provider)
        var done = false
        println("speak " + TTSManager.speak("你好，今天天气很好。", onComplete = { done = true }))
        val end = System.currentTimeMillis() + 10000
        while (!done && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        println("done=$done bytes=$bytes")
        assertTrue(done && bytes.get() > 0)
        TtsSettings.debugOverride = com.brinobex.elderly.general.voice.TtsConfiguration(TtsProvider.ALIYUN)
        done = false; bytes.set(0)
        println("speak2 " + TTSManager.speak("你好，今天天气很好。", onComplete = { done = true }))
        val end2 = System.currentTimeMillis() + 10000
        while (!done && System.currentTimeMillis() < end2) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        println("done2=$done bytes=$bytes")
        assertTrue(done && bytes.get() > 0)
    }
}
