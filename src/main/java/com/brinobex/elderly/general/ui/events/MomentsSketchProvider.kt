/*
 * Lazily builds one Sketch that all callers share, using double-checked locking so that concurrent
 * first calls create only one instance.
 */
package com.brinobex.elderly.general.ui.events

import android.content.Context
import com.github.panpf.sketch.Sketch

internal object MomentsSketchProvider {

    @Volatile
    private var sketch: Sketch? = null

    fun get(context: Context): Sketch {
        // The application context keeps the cached Sketch from holding a shorter-lived Context
        // such as an Activity.
        val appContext = context.applicationContext
        return sketch ?: synchronized(this) {
            // This second check stops a thread that waited on the lock from replacing an instance
            // already stored.
            sketch ?: Sketch(appContext).also { sketch = it }
        }
    }
}
