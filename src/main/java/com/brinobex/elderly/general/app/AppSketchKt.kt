/*
 * Gives composables the shared Sketch, remembered per LocalContext so recomposition skips the
 * lookup.
 */
@file:JvmName("AppSketchKt")

package com.brinobex.elderly.general.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.github.panpf.sketch.Sketch

@Composable
fun rememberAppSketch(): Sketch {
    val context = LocalContext.current
    return remember(context) { AppSketch.get(context) }
}
