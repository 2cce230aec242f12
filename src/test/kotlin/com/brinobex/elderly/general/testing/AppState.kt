package com.brinobex.elderly.general.testing

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.general.app.AppConfig

/**
 * Robolectric gives each test a new Application, but process-wide singletons (blankj's Utils,
 * MMKVUtils' store, SecureTokenStore's memory) keep the first test's. Point Utils at this test's
 * application and clear the stored login, so each test starts as a fresh install.
 */
fun resetAppState(app: Application) {
    Utils.init(app)
    AppConfig.clearLogin()
}
