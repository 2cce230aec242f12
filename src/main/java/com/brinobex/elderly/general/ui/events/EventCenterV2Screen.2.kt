/*
 * Builds two Compose pieces for an event center: an empty state with a fixed-size illustration
 * above a localized message, and a white rounded card showing a centered message with an optional
 * tappable action line. Both use file-level color and corner-shape constants.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

private val V2Text = Color(0xFF262F3E)

private val V2Corner = RoundedCornerShape(20.dp)

@Composable
internal fun EventCenterEmptyContent() {
    // The 320dp minimum height centers the illustration and label in at least that much space.
    // Taller content still grows the box.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it and only the label is read.
            Image(
                painter = painterResource(R.drawable.event_empty_activity),
                contentDescription = null,
                modifier = Modifier.width(160.dp).height(148.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.event_center_empty), color = V2Text, fontSize = 17.sp, lineHeight = 25.sp)
        }
    }
}

/**
 * The action line appears only when actionText is non-null and not blank, so " " shows no action.
 * The default onActionClick does nothing.
 */
@Composable
internal fun EventCenterMessage(text: String, actionText: String? = null, onActionClick: () -> Unit = {}) {
    // Order matters: clip comes before background so the white fill takes the rounded corners.
    // Padding comes after background so the padded area is also white.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 120.dp)
                .clip(V2Corner)
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Color(0xFF5A6A85), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        // An empty or whitespace-only action text is treated the same as null.
        if (!actionText.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // Only the action text itself responds to taps, not the whole card.
            Text(
                actionText,
                modifier = Modifier.clickable { onActionClick() },
                color = Color(0xFFFF8800),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
        }
    }
}
