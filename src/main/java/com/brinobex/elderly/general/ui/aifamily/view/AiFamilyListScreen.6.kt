/*
 * Draws one AI family member card as a rounded, shadowed, clickable row holding an avatar, a title
 * line with age and relation tags, and an action button. The showChatCount flag picks between two
 * layouts. In the chat-count layout the column fills the card and shows a chat icon with a count.
 * In the other layout the column has a fixed height, the avatar photo decides the vertical
 * placement, and a red tip badge may overlay the top-end corner.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

private val AiFamilyCardBackground = Color(0xFFFFFCF9)

private val AiFamilySecondaryText = Color(0xFF8A8A8A)

/**
 * Every age tag uses this pair, whatever the age value; the 0x54 alpha byte makes the background
 * about one-third opaque.
 */
private val AiFamilyAgeFallback = Color(0xFFFF8D28)

private val AiFamilyAgeFallbackBackground = Color(0x54FFCC00)

/**
 * Used only when the relation is blank or null; these values match the colors given to relations
 * containing 女 in AiFamilyMemberCard.
 */
private val AiFamilyRelationFallback = Color(0xFFFF2D55)

private val AiFamilyRelationFallbackBackground = Color(0x54FF2D55)

private val AiFamilyButtonBrush =
    Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))

/**
 * The shadow values below are passed together to aiFamilyCardShadow for each card.
 */
private val AiFamilyCardShadowColor = Color(0x1C805B47)

private val AiFamilyCardShadowOffsetY = 5.dp

private val AiFamilyRoleShadowBlur = 7.dp

/**
 * Card for one family role; title and action text come from the caller, while the tags, photo
 * state, chat count and red tip are read from the item.
 */
@Composable
private fun AiFamilyMemberCard(
    item: ElderV7FamilyRoleItem,
    title: String,
    showChatCount: Boolean,
    action: String,
    onClick: () -> Unit,
) {
    // Counts only outside chat-count mode; a null profile or a blank photo URL both give false.
    val hasPhoto = !showChatCount && !item.profile?.photoUrl.isNullOrBlank()
    // The red tip is never shown in chat-count mode, whatever shouldShowAiFamilyRedTip returns.
    val showRedTip = !showChatCount && shouldShowAiFamilyRedTip(item)

    // Box lets the red tip image overlay the Row instead of taking a slot in it.
    Box {
        // The shadow comes before clip so it is not cut off, and clickable comes after clip so the
        // ripple keeps the rounded shape. Padding comes last so the whole card is clickable; 151dp
        // minus 15.5dp top and bottom leaves 120dp for content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(151.dp)
                    .aiFamilyCardShadow(
                        cornerRadius = 24.dp,
                        offsetY = AiFamilyCardShadowOffsetY,
                        blurRadius = AiFamilyRoleShadowBlur,
                        color = AiFamilyCardShadowColor,
                    )
                    .clip(RoundedCornerShape(24.dp))
                    .background(AiFamilyCardBackground)
                    .border(1.5.dp, Color.White, RoundedCornerShape(24.dp))
                    .clickable(onClick = onClick)
                    .padding(start = 14.5.dp, top = 15.5.dp, end = 16.dp, bottom = 15.5.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AiFamilyPhotoAvatar(item, showChatCount)
            // In the non-chat layout the column is 117dp high and is centered vertically when
            // there is no photo, so the short content sits mid-card.
            Column(
                modifier =
                    if (showChatCount) {
                        Modifier.weight(1f).fillMaxSize()
                    } else {
                        Modifier.weight(1f).height(117.dp)
                    },
                verticalArrangement = if (!showChatCount && !hasPhoto) Arrangement.Center else Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(32.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the title shrink and ellipsize, so the tags that follow keep
                    // their full width.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = Color.Black,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 32.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    AiFamilyTag(
                        text =
                            aiFamilyAgeLabel(
                                age = item.age,
                                fallback = stringResource(R.string.ai_family_age_label),
                            ),
                        color = AiFamilyAgeFallback,
                        backgroundColor = AiFamilyAgeFallbackBackground,
                    )
                    // Trimming makes a whitespace-only relation count as blank, so it gets the
                    // fallback label.
                    val relation = item.relation?.trim().orEmpty()
                    if (relation.isBlank()) {
                        AiFamilyTag(
                            text = stringResource(R.string.ai_family_relation_label),
                            color = AiFamilyRelationFallback,
                            backgroundColor = AiFamilyRelationFallbackBackground,
                        )
                    } else {
                        // A relation containing 女 gets the pink pair and any other text gets blue.
                        val isFemale = relation.contains("女")
                        AiFamilyTag(
                            text = relation,
                            color = if (isFemale) Color(0xFFFF2D55) else Color(0xFF0088FF),
                            backgroundColor = if (isFemale) Color(0x54FF2D55) else Color(0x400088FF),
                        )
                    }
                }
                if (showChatCount) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.height(32.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ai_family_list_chat_icon),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        // A null chatCount is shown as 0.
                        Text(
                            text = stringResource(R.string.ai_family_chat_count, item.chatCount ?: 0),
                            color = AiFamilySecondaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 32.sp,
                            maxLines = 1,
                        )
                    }
                } else if (hasPhoto) {
                    // With a photo, this flexible spacer pushes the action button to the bottom of
                    // the 117dp column.
                    Spacer(modifier = Modifier.weight(1f))
                }
                // This gap is added in every layout, directly above the action button.
                Spacer(modifier = Modifier.height(8.dp))
                AiFamilyMemberAction(action = action, brush = AiFamilyButtonBrush)
            }
        }
        // Placed after the Row so it draws on top, pinned to the Box's top-end corner.
        if (showRedTip) {
            Image(
                painter = painterResource(R.drawable.ic_aifamily_red_tip),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    }
}
