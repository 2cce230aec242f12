package com.brinobex.elderly.general.testing

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.api.ElderlyChatSessionManager
import com.brinobex.elderly.general.location.GlobalLocationManager
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new Application, but process-wide singletons (blankj's Utils,
 * MMKVUtils' store, SecureTokenStore's memory) keep the first test's. Point Utils at this test's
 * application and clear the stored login, so each test starts as a fresh install. The singletons'
 * locks are let go: a call that held one when the last test ended waits on a main looper that
 * Robolectric has emptied, and would hold it for good.
 */
fun resetAppState(app: Application) {
    Utils.init(app)
    AppConfig.clearLogin()
    // lifecycle's AndroidViewModelFactory keeps the first Application it was given for the whole
    // process: drop it, so this test's view models hold this test's Application, as in a new process.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    listOf(ReminderManager, ElderlyAiSessionManager, ElderlyChatSessionManager, GlobalLocationManager).forEach { owner ->
        owner.javaClass.declaredFields.filter { it.type == Mutex::class.java }.forEach { field ->
            (field.apply { isAccessible = true }.get(owner) as Mutex).let { if (it.isLocked) it.unlock() }
        }
    }
}

/** Consent given and [phone] logged in on the stand-in through the app's own ApiService, as the login screen stores it. */
fun loginThroughBackend(app: Application, backend: StandInBackend, phone: String) = runBlocking {
    FakeAndroidKeyStore.install()
    PrivacyConsentManager.grantConsent(app)
    ApiService.sendSms(phone)
    check(AppConfig.setLoginData(ApiService.login(phone, backend.lastCode(phone)!!)))
}

/**
 * The compose rule for tests through MainActivity. Compose's test environment resumes effect
 * coroutines (LaunchedEffect, rememberCoroutineScope) on the thread that completes their call —
 * OkHttp's — where the device's dispatcher brings them back to the main thread; lifecycle's
 * main-thread check is therefore told that every thread is the main one. The stand-in backend is
 * started first, so the app's hosts (read once, api/Url.kt) point at it before its first call.
 */
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule().also {
    StandInBackend.shared
    ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable).let {}
        override fun isMainThread() = true
    })
}

/** MainActivity from the launcher intent, as the app starts. */
fun launchFromLauncher(app: Application): ActivityScenario<MainActivity> =
    ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

fun ComposeTestRule.waitForText(text: String) = waitUntil(15000) {
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits for app state off the screen (the stand-in's store, AppConfig). The test runs on the app's
 * main looper thread, which waitUntil sleeps without running it: each check first idles the app, so
 * the main-thread work the state waits for (a reply resumed there, a timer coming due) runs.
 */
fun ComposeTestRule.waitForApp(timeoutMillis: Long = 15000, done: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); done() }

/** Types [phone] on the login screen, asks for a code and returns the one the stand-in texted. */
fun ComposeTestRule.sendCode(backend: StandInBackend, phone: String): String {
    onNodeWithText("请输入您的手机号").performTextInput(phone)
    onNodeWithText("获取验证码").performClick()
    waitForApp { backend.lastCode(phone) != null }
    // The app has the answer once its countdown shows (a login sent before that races the answer).
    waitForApp { onAllNodes(hasText("S后重试", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return backend.lastCode(phone)!!
}

/** The texts of the toasts this test's app has shown: blankj's ToastUtils shows its own view, its text in android:id/message. */
fun toastsShown(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
    .mapNotNull { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() }

/**
 * Waits until a toast with [text] has shown, letting the main looper run and its clock move on
 * (the toast is posted there, some after a timer); on timeout, names the toasts that did show.
 */
fun ComposeTestRule.waitForToast(text: String, timeoutMillis: Long = 15000) = runCatching {
    waitUntil(timeoutMillis) {
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        text in toastsShown()
    }
}.getOrElse { throw AssertionError("expected toast $text, shown: ${toastsShown()}") }

/**
 * On a validated network, presses 按住说话, holds it until [untilRecording] (the start runs off the
 * main thread: a release before it returned would count as too short), then 1.5 s on the app's
 * clock, and lets go.
 */
fun ComposeTestRule.holdToTalk(app: Application, untilRecording: () -> Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    val at = onNodeWithText("按住说话").fetchSemanticsNode().boundsInRoot.center
    onRoot().performTouchInput { down(at) }
    waitForApp { untilRecording() }
    waitForIdle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    onRoot().performTouchInput { up() }
}
