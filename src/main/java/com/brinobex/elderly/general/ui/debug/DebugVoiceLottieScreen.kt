/*
 * Shows a looping voice-wave Lottie animation centred on a full-screen light grey background.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun DebugVoiceLottieScreen(modifier: Modifier = Modifier) {
    // The composition loads asynchronously from the app assets and is null until ready, so the
    // animation draws nothing at first.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("voice_wave.lottie"))

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF7F7F7)),
        contentAlignment = Alignment.Center
    ) {
        // Fills the width with height following the animation's aspect ratio, and loops for as
        // long as the screen is composed.
        LottieAnimation(
            composition = composition,
            modifier = Modifier.fillMaxWidth(),
            iterations = LottieConstants.IterateForever
        )
    }
}
