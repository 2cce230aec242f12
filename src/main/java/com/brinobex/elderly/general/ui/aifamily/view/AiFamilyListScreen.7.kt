/*
 * Renders the avatar card and a small label tag for one AI family role item in a list. The photo
 * avatar picks a URL from the item's profile photo or, only when fallback is on, its plain avatar.
 * With no usable URL it swaps in a fixed placeholder box of the same size. The tag is a one-line
 * bold label with caller-chosen colors.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.app.rememberAppSketch

private val AiFamilyCardBackground = Color(0xFFFFFCF9)

/**
 * Shows an 88×117 rounded card that loads the chosen URL through the app's shared Sketch instance.
 */
@Composable
private fun AiFamilyPhotoAvatar(
    item: ElderV7FamilyRoleItem,
    showFallbackAvatar: Boolean
) {
    val context = LocalContext.current
    val sketch = rememberAppSketch()
    // Prefer the profile photo; the plain avatar is only used when the fallback is shown
    val avatarUrl = item.profile?.photoUrl?.trim().orEmpty()
        .ifBlank {
            if (showFallbackAvatar) item.avatar?.trim().orEmpty() else ""
        }
        .takeIf { it.isNotBlank() }

    // A null URL means neither source had text, so the placeholder card is shown instead of
    // starting an image load.
    if (avatarUrl == null) {
        AiFamilyUnfinishedAvatar()
    } else {
        // The request is rebuilt only when the context or URL changes, so recomposition does not
        // start a new load each time.
        val request = remember(context, avatarUrl) {
            ImageRequest(context, avatarUrl)
        }

        Box(
            modifier = Modifier
                .size(width = 88.dp, height = 117.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF7EDE2)),
            contentAlignment = Alignment.Center
        ) {
            // Box draws children in order, so this gendered drawable sits beneath the AsyncImage
            // and stays visible until the image loads or if it fails.
            if (showFallbackAvatar) {
                // A null relation is treated as empty, so it gets the boy drawable.
                val fallbackRes = if ((item.relation ?: "").contains("女")) {
                    R.drawable.ic_afb_girl
                } else {
                    R.drawable.ic_afb_boy
                }
                Image(
                    painter = painterResource(fallbackRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            AsyncImage(
                request = request,
                sketch = sketch,
                contentDescription = aiFamilyDisplayName(item),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High
            )
        }
    }
}

/**
 * Keeps the same 88×117 size and corner radius as the photo card so list rows stay aligned whether
 * or not a photo exists.
 */
@Composable
private fun AiFamilyUnfinishedAvatar() {
    Box(
        modifier = Modifier
            .size(width = 88.dp, height = 117.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(AiFamilyCardBackground),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.ai_family_list_avatar_placeholder),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
    }
}

@Composable
private fun AiFamilyTag(
    text: String,
    textColor: Color,
    backgroundColor: Color
) {
    // The fixed 17dp height with a 16sp line height keeps tags uniform, and maxLines 1 stops long
    // text from wrapping.
    Box(
        modifier = Modifier
            .height(17.dp)
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
