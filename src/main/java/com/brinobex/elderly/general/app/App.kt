/*
 * init sets up the network manager first and then the privacy initializer, passing both this
 * Application.
 */
package com.brinobex.elderly.general.app

import com.brinobex.elderly.general.api.RxHttpManager
import dagger.hilt.android.HiltAndroidApp

/**
 * 应用入口，初始化网络请求与隐私相关 SDK。
 */
@HiltAndroidApp(BaseApplication::class)
class App : Hilt_App() {
    override fun init() {
        RxHttpManager.init(this)
        PrivacySdkInitializer.initialize(this)
    }
}
