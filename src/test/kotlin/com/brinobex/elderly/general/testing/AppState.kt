package com.brinobex.elderly.general.testing

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking

/**
 * Robolectric gives each test a new Application, but process-wide singletons (blankj's Utils,
 * MMKVUtils' store, SecureTokenStore's memory) keep the first test's. Point Utils at this test's
 * application and clear the stored login, so each test starts as a fresh install.
 */
fun resetAppState(app: Application) {
    Utils.init(app)
    AppConfig.clearLogin()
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
 * main-thread check is therefore told that every thread is the main one.
 */
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule().also {
    ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable).let {}
        override fun isMainThread() = true
    })
}
