/*
 * Composable pieces for a health report detail screen: an advice card, a reminder card with a
 * disclaimer, a shared rounded card container and a dashed divider. Every size in dp or sp is
 * multiplied by f, so spacing, corners, text and dashes all scale together. Both sections put
 * their content inside HealthReportDetailCard, and the advice section styles each item by its
 * position in the list.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.HealthReportAnalysisData

private val HealthReportDetailCardBackground = Color.White
private val HealthReportReminderOrange = Color(0xFFF67B1D)

@Composable
private fun HealthReportAdviceSection(
    data: HealthReportAnalysisData?,
    f: Float,
) {
    // A null data gives an empty list through the safe call and orEmpty, so the placeholder line
    // is shown instead of items.
    val adviceList = data?.resolveHealthReportAdviceItems().orEmpty()

    HealthReportDetailCard(f = f) {
        HealthReportSectionHeader(
            R.drawable.health_report_detail_ai,
            "AI专家健康建议",
            f,
        )
        Spacer(modifier = Modifier.height((16f * f).dp))
        if (adviceList.isEmpty()) {
            HealthReportBulletText("暂无健康建议", f)
        } else {
            // If the style list held three entries, item index 4 would take style 1 (4 % 3).
            adviceList.forEachIndexed { index, item ->
                // Styles repeat when there are more items than styles.
                val style = HealthReportAdviceStyles[index % HealthReportAdviceStyles.size]
                HealthReportAdviceItem(
                    style.iconRes,
                    item.title,
                    style.titleColor,
                    style.backgroundColor,
                    item.text,
                    f,
                )
                // Spacers go only between items, so three items give two spacers and no gap after
                // the last.
                if (index != adviceList.lastIndex) {
                    Spacer(modifier = Modifier.height((16f * f).dp))
                }
            }
        }
    }
}

@Composable
private fun HealthReportReminderSection(f: Float) {
    // A white fill at 48% alpha lets whatever lies behind the card show through.
    HealthReportDetailCard(
        f = f,
        backgroundColor = Color.White.copy(alpha = 0.48f),
    ) {
        // Unlike the advice header, this passes an orange tint plus 18f and 22.dp in place of the
        // defaults.
        HealthReportSectionHeader(
            R.drawable.health_report_detail_reminder,
            "小助手提醒您",
            f,
            HealthReportReminderOrange,
            18f,
            22.dp
        )
        Spacer(modifier = Modifier.height((12f * f).dp))
        Text(
            text = buildAnnotatedString {
                append("本报告由人工智能分析生成，")
                // Only this middle clause is SemiBold; color, size and line height for all three
                // parts come from the Text below.
                withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append("不作为临床诊断建议")
                }
                append("，所有的健康建议仅供参考。若感到身体不适，请务必前往医院咨询专业医生。")
            },
            color = HealthReportReminderOrange,
            fontSize = (14f * f).sp,
            lineHeight = (24f * f).sp,
        )
    }
}

@Composable
private fun HealthReportDetailCard(
    f: Float,
    modifier: Modifier = Modifier,
    backgroundColor: Color = HealthReportDetailCardBackground,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first. Clip runs before background so the fill gets rounded
    // corners, and padding comes last so the padded area is filled too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((8f * f).dp))
            .background(backgroundColor)
            .padding((16f * f).dp),
        content = content
    )
}

@Composable
private fun HealthReportDashedDivider(f: Float) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height((1f * f).dp)
    ) {
        // The line runs through the vertical center with a stroke as thick as the canvas, so it
        // fills the 1f * f dp strip. The dashes are 4dp on and 3dp off, both times f, so f = 1.5
        // gives 6dp dashes and 4.5dp gaps.
        drawLine(
            color = Color(0xFFE8C077),
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(4.dp.toPx() * f, 3.dp.toPx() * f),
                phase = 0f,
            )
        )
    }
}
