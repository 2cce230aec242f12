/*
 * The title block of each AI family creation step: a centred dark title and, under it, a grey line
 * saying what this step asks for.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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

/**
 * Near-black used for the step title.
 */
private val AiFamilyPageTitleColor = Color(0xFF1E1E1E)

/**
 * Grey used for the line under the title.
 */
private val AiFamilyPageStepColor = Color(0xFF6E6C6A)

/**
 * Both texts come from string resources. The caller's modifier is applied before fillMaxWidth, so
 * it can add padding, but the block always takes the full width.
 */
@Composable
fun AiFamilyPageTitle(
    @StringRes titleRes: Int,
    @StringRes stepRes: Int,
    modifier: Modifier = Modifier,
) {
    // Centres both lines and leaves an 8dp gap between them.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The larger bold line, centred even when it wraps.
        Text(
            text = stringResource(titleRes),
            color = AiFamilyPageTitleColor,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The smaller grey line saying what this step asks for.
        Text(
            text = stringResource(stepRes),
            color = AiFamilyPageStepColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}
