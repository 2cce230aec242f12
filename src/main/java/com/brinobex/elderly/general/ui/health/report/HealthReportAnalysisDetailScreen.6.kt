/*
 * Draws the conclusion card of a health report analysis screen. It pulls the risk factors,
 * abnormal indicators and analysis text out of nullable analysis data, and each one defaults to
 * empty, so a null report still renders with placeholders. The upper block shows the analysis
 * text, then numbered risk items. A dashed divider separates it from a lighter lower block that
 * lists abnormal indicators. Every size is multiplied by designScale.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.HealthReportAnalysisData

/**
 * Shared colour for the analysis paragraph in this card.
 */
private val HealthReportDetailBodyText = Color(0xFF323232)

@Composable
private fun HealthReportConclusionSection(data: HealthReportAnalysisData?, designScale: Float) {
    // When data is null, orEmpty turns each value into an empty list or string, so the branches
    // below show placeholders instead of failing.
    val riskFactors = data?.let { resolveHealthReportRiskFactors(it) }.orEmpty()
    val abnormalIndicators = data?.let { resolveHealthReportAbnormalIndicators(it) }.orEmpty()
    val analysisContent = data?.let { resolveHealthReportContent(it) }.orEmpty()

    HealthReportDetailCard(designScale = designScale) {
        HealthReportSectionHeader(
            iconRes = R.drawable.health_report_detail_conclusion,
            title = "健康报告结论",
            designScale = designScale,
        )
        Spacer(modifier = Modifier.height(16.dp * designScale))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp * designScale))
                .background(Color(0xFFFFF6E1)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp * designScale),
            ) {
                HealthReportSubTitle("核心风险因素分析", designScale)
                Spacer(modifier = Modifier.height(16.dp * designScale))
                if (analysisContent.isNotBlank()) {
                    Text(
                        text = analysisContent,
                        color = HealthReportDetailBodyText,
                        fontSize = (16f * designScale).sp,
                        lineHeight = (23f * designScale).sp,
                    )
                    // This gap appears only between the analysis text and the first risk item;
                    // with no risk items, nothing follows the text.
                    if (riskFactors.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(14.dp * designScale))
                    }
                }
                riskFactors.forEachIndexed { index, factor ->
                    // Unnamed factors fall back to a numbered placeholder title.
                    val title = factor.name.orEmpty().trim().ifBlank { "风险因素${index + 1}" }
                    // A description that is blank after trimming becomes null, so
                    // HealthReportRiskItem gets null rather than an empty string.
                    val detail = factor.description?.trim()?.takeIf(String::isNotBlank)
                    // Every item except the last gets a divider; with three factors, indexes 0 and
                    // 1 show one and index 2 does not.
                    HealthReportRiskItem(
                        order = index + 1,
                        title = title,
                        detail = detail,
                        designScale = designScale,
                        showDivider = index != riskFactors.lastIndex,
                    )
                }
                // The placeholder shows only when both the text and the list are empty; either one
                // alone hides it.
                if (analysisContent.isBlank() && riskFactors.isEmpty()) {
                    HealthReportBulletText("暂无风险因素", designScale)
                }
            }
            HealthReportDashedDivider(designScale)
            // This block's background is painted inside the parent's clip, so its bottom corners
            // follow the rounded shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFFBF2))
                    .padding(16.dp * designScale),
            ) {
                HealthReportSubTitle("其他异常指标总结", designScale)
                Spacer(modifier = Modifier.height(16.dp * designScale))
                if (abnormalIndicators.isEmpty()) {
                    HealthReportBulletText("暂无异常指标", designScale)
                } else {
                    abnormalIndicators.forEachIndexed { index, item ->
                        HealthReportBulletText(item.displayText(), designScale)
                        // Gaps go only between indicators, never after the last one.
                        if (index != abnormalIndicators.lastIndex) {
                            Spacer(modifier = Modifier.height(12.dp * designScale))
                        }
                    }
                }
            }
        }
    }
}
