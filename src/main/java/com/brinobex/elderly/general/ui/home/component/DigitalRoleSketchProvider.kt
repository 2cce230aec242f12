/*
 * Lazily builds one shared Sketch with double-checked locking: the volatile field lets later calls
 * skip the lock, and the second check inside it prevents a second instance.
 */
package com.brinobex.elderly.general.ui.home.component

import android.content.Context
import com.github.panpf.sketch.Sketch

/**
 * 数字人图片加载专用 Sketch 单例，首次使用时以 applicationContext 创建。
 */
internal object DigitalRoleSketchProvider {
    @Volatile
    private var sketch: Sketch? = null

    fun get(context: Context): Sketch {
        val app = context.applicationContext
        return sketch ?: synchronized(this) {
            sketch ?: Sketch(app).also { sketch = it }
        }
    }
}
