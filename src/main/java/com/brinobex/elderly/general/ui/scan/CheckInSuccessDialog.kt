/*
 * Builds a full-width modal that confirms a finished check-in, with a success mark, a fixed title,
 * an event card and a tappable bar showing a sync message. CheckInSuccessDialog wraps
 * CheckInSuccessDialogContent in a Dialog window, and the content stacks header, title, card and
 * bar in one rounded column. The close button, the bar, an outside tap and a back press all call
 * the same onDismiss. The card's rows come from CheckInInfoRow, which can shrink the time value to
 * fit one line through rememberFittedFontSize, while formatCheckInDisplayTime shortens the raw
 * time string first. The previews render the content without a dialog window at several screen
 * sizes.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * Public entry point; the dialog never hides itself, so the caller must stop composing it when
 * onDismiss fires.
 */
@Composable
internal fun CheckInSuccessDialog(
    data: CheckInSuccessData,
    onDismiss: () -> Unit
) {
    // usePlatformDefaultWidth = false lifts the platform width cap, so the content's fillMaxWidth
    // spans the window, leaving only the 32dp DialogHorizontalPadding on each side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        CheckInSuccessDialogContent(data = data, onDismiss = onDismiss)
    }
}

@Composable
private fun CheckInSuccessDialogContent(
    data: CheckInSuccessData,
    onDismiss: () -> Unit
) {
    // Padding comes before clip and background, so the rounded clip and fill sit inside the 32dp
    // side margins rather than reaching the window edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DialogHorizontalPadding)
            .clip(DialogShape)
            .background(DialogBackground)
    ) {
        SuccessHeader(onDismiss = onDismiss)
        TitleArea()
        EventCard(data = data)
        SyncBar(text = data.syncMessage, onClick = onDismiss)
    }
}

@Composable
private fun SuccessHeader(onDismiss: () -> Unit) {
    // Fixed 112dp band whose gradient ends in DialogBackground; the mark is centred and the close
    // button is pinned to the top-end corner above it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = SuccessHeaderGradient
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        SuccessMark(
            modifier = Modifier.align(Alignment.Center)
        )
        ScanDialogCloseButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd)
        )
    }
}

@Composable
private fun SuccessMark(modifier: Modifier = Modifier) {
    // An outer 84dp translucent bordered ring around a 58dp filled disc leaves a 13dp band on each
    // side, since (84 - 58) / 2 = 13.
    Box(
        modifier = modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.5f))
            .border(3.dp, Color(0x3827A76A), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // shadow comes before clip and uses clip = false, so the 10dp shadow is drawn outside the
        // circle instead of being cut off by the clip that follows.
        Box(
            modifier = Modifier
                .size(58.dp)
                .shadow(10.dp, CircleShape, clip = false)
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        colors = SuccessIconGradient
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // title text below.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
private fun TitleArea() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "签到成功",
            color = PrimaryTextColor,
            fontSize = 22.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Text(
            text = "您已完成本场赛事签到",
            modifier = Modifier.padding(top = 4.dp),
            color = SecondaryTextColor,
            fontSize = 15.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun EventCard(data: CheckInSuccessData) {
    // The height is fixed at 227dp, exactly the sum of the children: the 58dp header row, three
    // 1dp dividers, two 49dp default rows and the 68dp team row. Changing any row height without
    // updating this clips content or leaves a gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 12.dp, end = 14.dp)
            .height(227.dp)
            .clip(EventCardShape)
            .background(Color.White)
            .border(1.dp, EventCardBorderColor, EventCardShape)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name whatever the badge leaves, so a long name wraps to two
            // lines and ends in an ellipsis while the badge keeps its full width.
            Text(
                text = data.eventName,
                modifier = Modifier.weight(1f),
                color = PrimaryTextColor,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            StatusBadge(text = data.eventStatus)
        }
        Divider()
        CheckInInfoRow(
            label = "签到状态",
            value = data.checkInStatus,
            valueColor = SuccessTextColor
        )
        Divider()
        // Only this row turns on single-line fitting. The time value starts at 12sp and may shrink
        // to 7sp, with an 8dp gap instead of 12dp, so it stays on one line rather than being
        // ellipsized.
        CheckInInfoRow(
            label = "签到时间",
            value = formatCheckInDisplayTime(data.checkInTime),
            labelFontSize = 13.sp,
            valueFontSize = 12.sp,
            minValueFontSize = 7.sp,
            valueStartPadding = 8.dp,
            fitValueSingleLine = true
        )
        Divider()
        // Team names get a taller 68dp row and up to two lines before the ellipsis.
        CheckInInfoRow(
            label = "参赛队伍",
            value = data.teamName,
            rowHeight = 68.dp,
            valueMaxLines = 2
        )
    }
}

@Composable
private fun StatusBadge(text: String) {
    // The outer start padding spaces the badge from the name, so the clip and tint cover only the
    // text and its inner 10dp by 3dp padding.
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x1F4BC58A))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = SuccessTextColor,
        fontSize = 14.sp,
        lineHeight = 17.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1
    )
}

/**
 * The label keeps its natural width on the left and the value is right-aligned in the remaining
 * space. The defaults give a 49dp single-line row with an ellipsized value, and fitValueSingleLine
 * shrinks the value's font instead.
 */
@Composable
private fun CheckInInfoRow(
    label: String,
    value: String,
    valueColor: Color = PrimaryTextColor,
    labelFontSize: TextUnit = 14.sp,
    valueFontSize: TextUnit = 14.sp,
    minValueFontSize: TextUnit = 9.sp,
    valueStartPadding: Dp = 12.dp,
    rowHeight: Dp = 49.dp,
    valueMaxLines: Int = 1,
    fitValueSingleLine: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = SecondaryTextColor,
            fontSize = labelFontSize,
            lineHeight = 21.sp,
            maxLines = 1
        )
        // BoxWithConstraints exposes the width left after the label and start padding, and
        // rememberFittedFontSize measures against that width.
        BoxWithConstraints(
            modifier = Modifier
                .padding(start = valueStartPadding)
                .weight(1f)
        ) {
            // This style matches the Text below in line height and weight, so the size found by
            // measuring is the size that fits when drawn.
            val valueStyle = TextStyle(
                fontSize = valueFontSize,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium
            )
            val valueFontSizeToUse = rememberFittedFontSize(
                text = value,
                maxFontSize = valueFontSize,
                minFontSize = minValueFontSize,
                availableWidth = constraints.maxWidth,
                enabled = fitValueSingleLine,
                style = valueStyle
            )
            Text(
                text = value,
                modifier = Modifier.fillMaxWidth(),
                color = valueColor,
                fontSize = valueFontSizeToUse,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                maxLines = valueMaxLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Returns the largest size between minFontSize and maxFontSize, on a quarter-sp grid, at which
 * text fits availableWidth on one line. The result is cached until any input or the font scale
 * changes, because sp text measures wider at a larger scale.
 */
@Composable
private fun rememberFittedFontSize(
    text: String,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    availableWidth: Int,
    enabled: Boolean,
    style: TextStyle
): TextUnit {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    return remember(text, maxFontSize, minFontSize, availableWidth, enabled, style, density.fontScale) {
        // When fitting is off, or the width is unbounded (Int.MAX_VALUE), maxFontSize is returned
        // without any measuring.
        if (!enabled || availableWidth == Int.MAX_VALUE) {
            maxFontSize
        } else {
            // Binary search in quarter-sp steps for the largest size that fits on one line.
            val minQuarterSp = (minFontSize.value * 4).toInt()
            val maxQuarterSp = (maxFontSize.value * 4).toInt()
            var low = minQuarterSp
            var high = maxQuarterSp
            // best starts at the minimum, so if even minFontSize overflows, the minimum is
            // returned and the Text's own ellipsis handles the rest.
            var best = minQuarterSp
            while (low <= high) {
                // Example with 28..48: the first probe is 38 (9.5sp). If it fits, low becomes 39
                // and the next probe is 43 (10.75sp); if not, high becomes 37 and the next probe
                // is 32 (8sp).
                val middle = (low + high) / 2
                // With softWrap off and one line, the text is never wrapped, so didOverflowWidth
                // reports whether it is wider than availableWidth.
                val measured = textMeasurer.measure(
                    text = text,
                    style = style.copy(fontSize = (middle * 0.25f).sp),
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    constraints = Constraints(maxWidth = availableWidth)
                )
                if (measured.didOverflowWidth) {
                    high = middle - 1
                } else {
                    best = middle
                    low = middle + 1
                }
            }
            (best * 0.25f).sp
        }
    }
}

/**
 * Shortens a value that starts with yyyy-MM-dd, then a space or T, then HH:mm, to "yyyy-MM-dd
 * HH:mm" and drops seconds or anything after. So "yyyy-MM-ddTHH:mm:ssZ" shows as "yyyy-MM-dd
 * HH:mm". Null or blank input gives "--", and any other text is shown trimmed but otherwise
 * unchanged.
 */
fun formatCheckInDisplayTime(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return "--"
    val match = CheckInTimePattern.find(raw)
    return if (match != null) {
        "${match.groupValues[1]} ${match.groupValues[2]}"
    } else {
        raw
    }
}

@Composable
private fun Divider() {
    // A plain 1dp line whose height counts toward the card's fixed 227dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DividerColor)
    )
}

@Composable
private fun SyncBar(
    text: String,
    onClick: () -> Unit
) {
    // Padding comes first, so the 50dp height, clip and tap area apply to the inset bar. Clip
    // before clickable keeps the press ripple inside the rounded corners, and a tap dismisses the
    // dialog just like the close button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .background(
                brush = Brush.horizontalGradient(
                    colors = SyncBarGradient
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = SuccessTextColor,
            fontSize = 17.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Each stacked preview renders the same content on a black background, and they differ only in
 * device size.
 */
@Preview(
    name = "1 签到成功 - 默认",
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Preview(
    name = "2 签到成功 - 另一味 设备",
    widthDp = 360,
    heightDp = 640,
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Preview(
    name = "3 签到成功 - 另一味 安全区",
    widthDp = 360,
    heightDp = 592,
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Preview(
    name = "4 签到成功 - 长内容兜底",
    widthDp = 360,
    heightDp = 688,
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
private fun CheckInSuccessDialogPreview() {
    CheckInSuccessDialogPreviewContent()
}

@Preview(
    name = "5 签到成功 - 长内容弹窗",
    widthDp = 360,
    heightDp = 560,
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
private fun CheckInSuccessDialogLongTextPreview() {
    // The long event and team names exercise the two-line ellipsis in the card header and the team
    // row.
    CheckInSuccessDialogPreviewContent(
        data = CheckInSuccessData(
            eventName = "泰安杯 · 广场舞社区赛赛事名称特别长特别长",
            eventStatus = "进行中",
            checkInStatus = "已签到",
            checkInTime = "2026-08-27 13:32",
            teamName = "丽景社区幸福夕阳红舞蹈艺术交流队",
            syncMessage = "签到记录已同步给队长"
        )
    )
}

/**
 * Calls the content directly inside a full-size translucent box instead of CheckInSuccessDialog,
 * so previews draw the card without opening a Dialog window; onDismiss does nothing here.
 */
@Composable
private fun CheckInSuccessDialogPreviewContent(
    data: CheckInSuccessData = CheckInSuccessData(
        eventName = "泰安杯 · 广场舞社区赛",
        eventStatus = "进行中",
        checkInStatus = "已签到",
        checkInTime = "2026-08-27 13:32",
        teamName = "丽景社区舞蹈队",
        syncMessage = "签到记录已同步给队长"
    )
) {
    ElderlyGeneralTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center
        ) {
            CheckInSuccessDialogContent(
                data = data,
                onDismiss = {}
            )
        }
    }
}

private val DialogHorizontalPadding = 32.dp
private val DialogShape = RoundedCornerShape(24.dp)
private val DialogBackground = Color(0xFFFAFCF8)
private val EventCardShape = RoundedCornerShape(16.dp)
private val PrimaryTextColor = Color(0xFF17324A)
private val SecondaryTextColor = Color(0xFF6E6C6A)
private val SuccessTextColor = Color(0xFF139355)
private val DividerColor = Color(0xFFE8ECEF)
private val EventCardBorderColor = Color(0xFFD8ECDC)
/**
 * The gradient ends with DialogBackground, so the header fades into the dialog body with no
 * visible seam.
 */
private val SuccessHeaderGradient = listOf(
    Color(0xFFDDF5E8),
    Color(0xFFEDF9F1),
    Color(0xFFF5FCF7),
    DialogBackground
)
private val SuccessIconGradient = listOf(
    Color(0xFF34C47A),
    Color(0xFF27A76A),
    Color(0xFF1E8F58)
)
private val SyncBarGradient = listOf(
    Color(0xFFF1FAF4),
    Color(0xFFE8F7DC)
)
/**
 * The pattern is anchored only at the start, so any text after the minutes is allowed and ignored;
 * group 1 holds the date and group 2 the hours and minutes.
 */
private val CheckInTimePattern = Regex("""^(\d{4}-\d{2}-\d{2})[ T](\d{2}:\d{2})""")
