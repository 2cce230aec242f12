/*
 * Lazily builds one process-wide Sketch on the application context; double-checked locking gives
 * concurrent callers the same instance.
 */
package com.brinobex.elderly.general.app

import android.content.Context
import com.github.panpf.sketch.Sketch

object AppSketch {

    @Volatile
    private var instance: Sketch? = null

    fun get(context: Context): Sketch {
        return instance ?: synchronized(this) {
            instance ?: Sketch(context.applicationContext).also {
                instance = it
            }
        }
    }
}
