/*
 * Builds Compose cards for an AI family list. A private entry card stacks a title, a description
 * and a gradient action pill inside a rounded, shadowed and clickable container. The two public
 * cards each pass an ElderV7FamilyRoleItem to AiFamilyMemberCard with a different name source,
 * boolean flag, label and click handler. The private colors, brush and shadow values at the top
 * keep the styling shared.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

/**
 * These colors are shared by the entry card's background and text; AiFamilyButtonBrush fills the
 * action pill from left to right.
 */
private val AiFamilyCardBackground = Color(0xFFFFFCF9)
private val AiFamilyPrimaryText = Color(0xFF292325)
private val AiFamilyBodyText = Color(0xFF625653)
private val AiFamilyButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))

/**
 * These shadow values are passed to aiFamilyCardShadow in AiFamilyEntryCard.
 */
private val AiFamilyCardShadowColor = Color(0x1C805B47)
private val AiFamilyCardShadowOffsetY = 5.dp
private val AiFamilyEntryShadowBlur = 14.dp

@Composable
private fun AiFamilyEntryCard(
    title: String,
    description: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Order matters here: clip only affects the modifiers after it, so aiFamilyCardShadow's
    // drawing is not cut at the 24dp corners, while background, border and click ripple are.
    // Because padding comes after clickable, the whole 151dp card is tappable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(151.dp)
            .aiFamilyCardShadow(
                cornerRadius = 24.dp,
                offsetY = AiFamilyCardShadowOffsetY,
                blurRadius = AiFamilyEntryShadowBlur,
                color = AiFamilyCardShadowColor
            )
            .clip(RoundedCornerShape(24.dp))
            .background(AiFamilyCardBackground)
            .border(1.5.dp, Color.White, RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = AiFamilyPrimaryText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp
            )
            Text(
                text = description,
                color = AiFamilyBodyText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp
            )
            // This pill is a plain Box and is not clickable itself, so taps go to the card's
            // onClick. widthIn before fillMaxWidth caps the fill: with 400dp of content width it
            // stays 300dp, and with 250dp it takes all 250dp.
            Box(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(
                        brush = AiFamilyButtonBrush,
                        shape = RoundedCornerShape(36.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = action,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp
                )
            }
        }
    }
}

/**
 * Gets its name from aiFamilyUnfinishedDisplayName with the placeholder string resource, passes
 * false where AiFamilyRoleCard passes true, and forwards onClick without any id.
 */
@Composable
fun AiFamilyUnfinishedCard(
    item: ElderV7FamilyRoleItem,
    onClick: () -> Unit
) {
    AiFamilyMemberCard(
        item,
        aiFamilyUnfinishedDisplayName(item, stringResource(R.string.ai_family_name_placeholder)),
        false,
        stringResource(R.string.ai_family_go_complete),
        onClick
    )
}

@Composable
fun AiFamilyRoleCard(
    item: ElderV7FamilyRoleItem,
    onChatClick: (Long) -> Unit
) {
    // Only roles that allow chatting pass their id to the click handler.
    val chatId = item.id.takeIf { item.canChat == true }
    AiFamilyMemberCard(
        item,
        aiFamilyDisplayName(item),
        true,
        stringResource(R.string.ai_family_go_chat),
        remember(chatId, onChatClick) {
            {
                // If canChat is false or null, chatId is null and a tap does nothing. Because
                // remember is keyed on chatId and onChatClick, the same lambda is reused across
                // recompositions until one of them changes.
                chatId?.let(onChatClick)
            }
        }
    )
}
