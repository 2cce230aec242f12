/*
 * Provides helpers for the AI family list: a pill-shaped action label, a blurred drop-shadow
 * modifier for cards, rules that decide whether a role item is complete or gets a red tip, text
 * builders for names, ages and creation dates, and previews. The name helpers form a chain:
 * aiFamilyCallName is the shared first choice, and the display functions add their own fallbacks
 * after it. The red-tip rule is built on the completeness check, so changing one changes the
 * other.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

@Composable
private fun AiFamilyMemberAction(
    text: String,
    brush: Brush,
) {
    // A 36dp radius on a 36dp-tall box gives fully round ends.
    Box(
        modifier = Modifier
            .width(102.dp)
            .height(36.dp)
            .background(brush, RoundedCornerShape(36.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps long labels inside the fixed 102dp width.
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp, maxLines = 1)
    }
}

/**
 * BlurMaskFilter belongs to android.graphics, so the shadow is drawn with a native Paint on the
 * native canvas beneath the content.
 */
private fun Modifier.aiFamilyCardShadow(
    cornerRadius: Dp,
    offsetY: Dp,
    blurRadius: Dp,
    color: Color,
): Modifier = drawBehind {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
    }
    val radius = cornerRadius.toPx()
    // Saving and restoring around the translate means the offset moves only this shadow rect and
    // not later drawing.
    canvas.save()
    canvas.translate(0f, offsetY.toPx())
    canvas.drawRoundRect(0f, 0f, size.width, size.height, radius, radius, paint)
    canvas.restore()
}

// Only a missing voice is tolerated; the item must also be chat-ready.
internal fun isAiFamilyItemComplete(item: ElderV7FamilyRoleItem): Boolean {
    // A null list counts as empty, and all() on an empty list is true. So ["voice_id"] with
    // canChat true is complete, while ["photo_url"] is not.
    val missing = item.missing.orEmpty()
    return missing.all { it == "voice_id" } && item.canChat == true
}

/**
 * Completeness already needs canChat true, so this is true only for chat-ready items whose
 * generateState is "succeeded" and whose missing list names something other than "voice_id".
 */
internal fun shouldShowAiFamilyRedTip(item: ElderV7FamilyRoleItem): Boolean = !isAiFamilyItemComplete(item) && item.canChat == true && item.generateState == "succeeded"

fun aiFamilyCallName(item: ElderV7FamilyRoleItem): String? {
    // Trimmed blank values are skipped, so a callName of spaces falls through to profile.callName.
    return item.callName?.trim()?.takeIf { it.isNotBlank() }
        ?: item.profile?.callName?.trim()?.takeIf { it.isNotBlank() }
}

fun aiFamilyUnfinishedDisplayName(
    item: ElderV7FamilyRoleItem,
    fallback: String,
): String = aiFamilyCallName(item) ?: fallback

/**
 * The order is call name, then trimmed relation, then a fixed label.
 */
fun aiFamilyDisplayName(item: ElderV7FamilyRoleItem): String = aiFamilyCallName(item)
    ?: item.relation?.trim()?.takeIf { it.isNotBlank() }
    ?: "AI家人"

/**
 * Null or out-of-range ages use the fallback: 3 gives "3岁", while 0 or 121 give the fallback.
 */
fun aiFamilyAgeLabel(
    age: Int?,
    fallback: String,
): String = if (age != null && age in 1..120) "${age}岁" else fallback

internal fun formatAiFamilyCreatedAt(raw: String?): String {
    val value = raw.orEmpty().trim()
    if (value.isBlank()) return ""
    // Takes the first yyyy-MM-dd found anywhere in the text and drops any time part. Digits are
    // kept as written, so zero-padded months and days stay padded.
    val dateMatch = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(value)
    if (dateMatch != null) {
        val year = dateMatch.groupValues[1]
        val month = dateMatch.groupValues[2]
        val day = dateMatch.groupValues[3]
        return "${year}年${month}月${day}号创建"
    }
    // Text without a date gets the creation suffix, unless it already contains it.
    return if (value.contains("创建")) value else "${value}创建"
}

@Preview(showBackground = true)
@Composable
private fun AiFamilyListPreview() {
    ElderlyGeneralTheme {
        AiFamilyListScreen(
            previewAiFamilyData(),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun AiFamilyEmptyPreview() {
    ElderlyGeneralTheme {
        AiFamilyListScreen(
            ElderV7FamilyRolesResponse(false, data = emptyList()),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * The first item has missing photo_url and no canChat, so it is incomplete without a red tip. The
 * other two are complete.
 */
internal fun previewAiFamilyData(): ElderV7FamilyRolesResponse = ElderV7FamilyRolesResponse(
    false,
    data = listOf(
        ElderV7FamilyRoleItem(
            id = 99,
            relation = "孙子",
            callName = "小安",
            missing = listOf("photo_url"),
        ),
        ElderV7FamilyRoleItem(
            id = 1,
            relation = "孙女",
            callName = "静研",
            age = 3,
            height = 108,
            createdAt = "2026-10-08 10:20:00",
            canChat = true,
            generateState = "succeeded",
        ),
        ElderV7FamilyRoleItem(
            id = 2,
            relation = "孙子",
            callName = "李四",
            age = 5,
            height = 238,
            createdAt = "2026-10-08 11:20:00",
            canChat = true,
            generateState = "succeeded",
        ),
    ),
)
