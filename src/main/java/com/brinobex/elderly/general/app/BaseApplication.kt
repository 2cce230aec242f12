/*
 * Base of App: prepares what the libraries need before first use (MMKV storage, Mavericks,
 * RxHttp's default domain), then runs the subclass's init().
 */
package com.brinobex.elderly.general.app

import android.app.Application
import com.airbnb.mvrx.Mavericks
import com.tencent.mmkv.MMKV

open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        Mavericks.initialize(this)
        init()
    }

    /** 子类在此初始化网络与 SDK */
    open fun init() {}
}
