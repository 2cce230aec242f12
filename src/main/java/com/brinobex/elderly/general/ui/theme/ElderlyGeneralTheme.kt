/*
 * The app's Compose theme: Material 3 with its light colour scheme, which every screen wraps its
 * content in.
 */
package com.brinobex.elderly.general.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ElderlyGeneralTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
