/*
 * Lazily creates one Sketch on the application context and reuses it. The double check keeps
 * racing first calls from building two.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.content.Context
import com.github.panpf.sketch.Sketch

object TimeRecordSketchProvider {
    @Volatile
    private var sketch: Sketch? = null

    fun get(context: Context): Sketch {
        val appContext = context.applicationContext
        return sketch ?: synchronized(this) {
            sketch ?: Sketch(appContext).also { sketch = it }
        }
    }
}
