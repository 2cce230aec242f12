/*
 * Shows the AI family list's empty state by layering an entry card and a guide text in one box,
 * both anchored top center; taps on the card go straight to the caller's onStartNewClick.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

// Empty-state content: a card that starts a new member, and a guide text placed
// at two thirds of the available height.
@Composable
private fun AiFamilyEmptyContent(
    onStartNewClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies maxHeight for the text's offset, so the box needs a bounded
    // height from its modifier.
    BoxWithConstraints(modifier = modifier) {
        // Padding covers only start, top and end, so the card's height is just that of its
        // content.
        AiFamilyEntryCard(
            title = stringResource(R.string.ai_family_new_member),
            description = stringResource(R.string.ai_family_new_member_description),
            actionText = stringResource(R.string.ai_family_start),
            onClick = onStartNewClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
        )

        // The offset is 66% of the box height: with maxHeight 600 dp the text's top sits at 396
        // dp, and a card taller than that would overlap it.
        Text(
            text = stringResource(R.string.ai_family_empty_guide),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = maxHeight * 0.66f)
                .padding(horizontal = 48.dp),
            color = Color(0xCC8A8A8A),
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
        )
    }
}
