/*
 * The full-screen reminder alert: the digital role's full-body image (when the detail has one),
 * the alert title, the reminder texts with their time and repeat, a loading or error line while
 * the detail loads, and the confirm button.
 */
package com.brinobex.elderly.general.reminder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.rememberAppSketch
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest

/**
 * Holds no state: every text comes from the caller, and onConfirm is its only callback.
 */
@Composable
fun ReminderPage(
    contents: List<String>,
    time: String,
    repeat: String,
    fullbodyImage: String?,
    loadingMessage: String?,
    onConfirm: () -> Unit,
) {
    // The dark fill is what shows when there is no image, or before it has loaded.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1E2A3A))) {
        // A null or blank image URL skips the image entirely.
        if (!fullbodyImage.isNullOrBlank()) {
            // Crop fills the screen while keeping the image's aspect ratio, cutting off whatever
            // overflows.
            AsyncImage(
                request = ImageRequest(LocalContext.current, fullbodyImage),
                sketch = rememberAppSketch(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Bottom arrangement pushes the card and button down, and systemBarsPadding keeps them
        // clear of the status and navigation bars.
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The translucent black card keeps the white text readable over the full-body image.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xCC000000), RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.reminder_alert_title), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // Blank parts are dropped before joining with two spaces, so time "08:00" with a
                // blank repeat gives "08:00"; if both are blank, an empty Text is still drawn.
                Text(listOf(time, repeat).filter { it.isNotBlank() }.joinToString("  "), color = Color(0xFFFFD54F), fontSize = 26.sp)
                // Draws one Text per entry in the given order; an empty list adds nothing.
                contents.forEach { Text(it, color = Color.White, fontSize = 26.sp, lineHeight = 36.sp) }
                // A null or blank loadingMessage adds no line.
                loadingMessage?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFFB0BEC5), fontSize = 20.sp) }
            }
            // The button is full width and 72dp tall under the card.
            Button(
                onClick = onConfirm,
                modifier = Modifier.padding(top = 24.dp).fillMaxWidth().height(72.dp),
                shape = RoundedCornerShape(36.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF7A45)),
                content = ComposableSingletons_ReminderPageKt.alertConfirmButtonLabel,
            )
        }
    }
}
