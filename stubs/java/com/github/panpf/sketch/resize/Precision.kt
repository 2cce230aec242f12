// Stand-in for Sketch 4's com.github.panpf.sketch.resize.Precision: only the constant the app sets (stored, not applied).
package com.github.panpf.sketch.resize

enum class Precision {
    SAME_ASPECT_RATIO,
}
