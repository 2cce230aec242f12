// Stand-in for Sketch 4's com.github.panpf.sketch.request.ImageRequest: an image uri plus the builder options the app sets.
package com.github.panpf.sketch.request

import android.content.Context
import com.github.panpf.sketch.resize.Precision

class ImageRequest(
    val context: Context,
    val uri: String?,
    configBlock: (Builder.() -> Unit)? = null,
) {
    val sizeMultiplier: Float
    val precision: Precision?

    init {
        val builder = Builder()
        configBlock?.invoke(builder)
        sizeMultiplier = builder.sizeMultiplier
        precision = builder.precision
    }

    class Builder internal constructor() {
        internal var sizeMultiplier: Float = 1f
        internal var precision: Precision? = null

        fun sizeMultiplier(multiplier: Float) {
            sizeMultiplier = multiplier
        }

        fun precision(precision: Precision) {
            this.precision = precision
        }

        /** Sketch fades the loaded image in; the stand-in draws it at once. */
        fun crossfade(durationMillis: Int = 200) {
        }
    }
}
