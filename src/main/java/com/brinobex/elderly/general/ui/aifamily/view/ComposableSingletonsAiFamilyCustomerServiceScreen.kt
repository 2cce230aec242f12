/*
 * Holds one composable lambda in an object property, so every read returns the same instance
 * instead of building a new one.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

/**
 * Shared composable lambda that shows the customer service screen with no-op callbacks.
 */
object ComposableSingletonsAiFamilyCustomerServiceScreen {
    internal val customerServiceScreenPreview: @Composable () -> Unit = @Composable {
        // With all three handlers empty, back, response and home-voice actions do nothing here.
        AiFamilyCustomerServiceScreen(
            onBackClick = {},
            onShowResponse = {},
            onNavigateToHomeVoice = {}
        )
    }
}
