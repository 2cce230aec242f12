/*
 * Shows a modal that previews a team (name, captain, member count, match count) and lets the user
 * confirm or decline joining it. The public dialog wraps a private content composable, which is
 * built from info rows and a gradient confirm button. One isSubmitting flag runs through all of
 * them: while it is true, outside or back dismissal, the confirm button and the decline text all
 * ignore input, and the button shows an in-progress label on a paler gradient. Two extension
 * helpers turn null values into "--". The preview functions render the content without the Dialog
 * window, over a translucent black box.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brinobex.elderly.general.api.TeamJoinPreviewData
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

@Composable
fun TeamJoinPreviewDialog(
    preview: TeamJoinPreviewData,
    isSubmitting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // While a submission is running, dismiss requests are swallowed, so the dialog stays open
    // until the caller clears isSubmitting. usePlatformDefaultWidth = false lets the content's own
    // side padding set the width instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = {
            if (!isSubmitting) {
                onDismiss()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        TeamJoinPreviewDialogContent(
            preview = preview,
            isSubmitting = isSubmitting,
            onConfirm = onConfirm,
            onDismiss = onDismiss
        )
    }
}

@Composable
private fun TeamJoinPreviewDialogContent(
    preview: TeamJoinPreviewData,
    isSubmitting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Modifier order matters here. The first padding leaves transparent 37dp side margins. Clip
    // and then background paint the rounded card inside those margins. The last padding insets the
    // content 24dp within the card. Putting background before the first padding would paint the
    // margins too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DialogHorizontalPadding)
            .clip(DialogShape)
            .background(DialogBackground)
            .padding(horizontal = DialogInnerPadding, vertical = DialogInnerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The team name is kept to one ellipsized line, and a null or blank name shows "--".
        Text(
            text = preview.team.orPlaceholder(),
            modifier = Modifier.fillMaxWidth(),
            color = PrimaryTextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The border comes after clip and background, so it is drawn over the white fill along the
        // same rounded shape. The 15dp padding comes last, so the rows sit inside the border.
        // SpaceBetween spreads the three rows across the fixed 145dp height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .height(145.dp)
                .clip(InfoBoxShape)
                .background(Color.White)
                .border(width = 1.dp, color = InfoBoxBorderColor, shape = InfoBoxShape)
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            TeamJoinInfoRow(label = "队长", value = preview.captainName.orPlaceholder())
            // formatCount appends the unit directly to the number, so memberCount 18 becomes
            // "18人", and null becomes "--".
            TeamJoinInfoRow(label = "队伍人数", value = preview.memberCount.formatCount("人"))
            TeamJoinInfoRow(label = "参与赛事", value = preview.matchCount.formatCount("场"))
        }

        TeamJoinConfirmButton(
            isSubmitting = isSubmitting,
            onClick = onConfirm,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
        )

        // The decline text is disabled under the same condition as the dialog's dismiss guard, so
        // every way of closing the dialog is blocked together while submitting.
        Text(
            text = "暂不加入",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
                .clickable(enabled = !isSubmitting, onClick = onDismiss),
            color = SecondaryTextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
    }
}

@Composable
private fun TeamJoinInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = PrimaryTextColor,
            fontSize = 16.sp,
            lineHeight = 26.sp,
            maxLines = 1
        )
        // The label keeps its natural width, and weight(1f) gives the value the remaining space.
        // Long values are right-aligned and ellipsized, so they truncate instead of pushing the
        // label out of the row.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = PrimaryTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            lineHeight = 26.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun TeamJoinConfirmButton(
    isSubmitting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The paler gradient signals the disabled state, because the clickable below does nothing
    // while submitting.
    val buttonBrush = if (isSubmitting) {
        Brush.horizontalGradient(colors = ButtonDisabledGradient)
    } else {
        Brush.horizontalGradient(colors = ButtonEnabledGradient)
    }
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(buttonBrush)
            .clickable(enabled = !isSubmitting, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label switches to an in-progress text during submission, and only then.
        Text(
            text = if (isSubmitting) "加入中..." else "确认加入队伍",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 27.sp
        )
    }
}

/**
 * A string that is only whitespace counts as missing, so "  " becomes "--" just like null.
 */
private fun String?.orPlaceholder(): String = this?.takeIf { it.isNotBlank() } ?: "--"

/**
 * Zero is not treated as missing: 0 with "场" renders "0场". Only null falls back to "--".
 */
private fun Int?.formatCount(unit: String): String = this?.let { "${it}${unit}" } ?: "--"

@Preview(
    name = "入队成功弹窗 Preview",
    showBackground = true,
    widthDp = 390,
    heightDp = 844
)
@Composable
private fun TeamJoinPreviewDialogPreview() {
    TeamJoinPreviewDialogPreviewContent(
        isSubmitting = false
    )
}

/**
 * This stress case uses a narrow 320dp width and a 1.8 font scale to exercise the one-line
 * ellipsis on the title and the value rows.
 */
@Preview(
    name = "入队成功弹窗长文案 Preview",
    showBackground = true,
    widthDp = 320,
    fontScale = 1.8f
)
@Composable
private fun TeamJoinPreviewDialogLongTextPreview() {
    TeamJoinPreviewDialogPreviewContent(
        isSubmitting = false,
        preview = TeamJoinPreviewData(
            tid = 7,
            team = "丽景社区幸福夕阳红舞蹈艺术交流队",
            captainName = "杨镜镜队长姓名很长很长",
            memberCount = 188,
            matchCount = 36
        )
    )
}

@Preview(
    name = "入队提交中弹窗 Preview",
    showBackground = true,
    widthDp = 390,
    heightDp = 844
)
/**
 * This preview shows the submitting state: the in-progress label and the disabled gradient.
 */
@Composable
private fun TeamJoinPreviewDialogSubmittingPreview() {
    TeamJoinPreviewDialogPreviewContent(
        isSubmitting = true
    )
}

/**
 * A shared preview host that calls the content directly with no-op callbacks. Callers can override
 * the default sample data.
 */
@Composable
private fun TeamJoinPreviewDialogPreviewContent(
    isSubmitting: Boolean,
    preview: TeamJoinPreviewData = TeamJoinPreviewData(
        tid = 7,
        team = "丽景社区舞蹈队",
        captainName = "杨镜镜",
        memberCount = 18,
        matchCount = 3
    )
) {
    ElderlyGeneralTheme {
        // The translucent black background imitates the dimmed area around a real dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center
        ) {
            TeamJoinPreviewDialogContent(
                preview = preview,
                isSubmitting = isSubmitting,
                onConfirm = {},
                onDismiss = {}
            )
        }
    }
}

/**
 * These are outer margins on each side, so the card width is the available width minus 74dp; for
 * example, the 390dp preview gives a 316dp card.
 */
private val DialogHorizontalPadding = 37.dp
private val DialogShape = RoundedCornerShape(16.dp)
private val DialogInnerPadding = 24.dp
private val InfoBoxShape = RoundedCornerShape(8.dp)
private val InfoBoxBorderColor = Color(0xFFFFD070)
private val DialogBackground = Color(0xFFFFFBF3)
private val PrimaryTextColor = Color(0xFF1E1E1E)
private val SecondaryTextColor = Color(0xFF6E6C6A)
/**
 * Both gradients run left to right, and the disabled pair is a lighter version of the enabled
 * pair.
 */
private val ButtonEnabledGradient = listOf(Color(0xFFFFCF5C), Color(0xFFFFA31A))
private val ButtonDisabledGradient = listOf(Color(0xFFFFD88A), Color(0xFFFFC166))
