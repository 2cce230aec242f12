package com.brinobex.elderly.general.testing

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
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
 * A compose rule whose effects (LaunchedEffect, rememberCoroutineScope) run on the main looper as
 * in the app. The default test dispatcher resumes them on whatever thread completes their call, so
 * OkHttp's thread would navigate.
 */
fun appComposeRule() = createEmptyComposeRule(Dispatchers.Main)
