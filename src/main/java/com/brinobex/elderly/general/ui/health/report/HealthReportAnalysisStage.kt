/*
 * Analysis stages in declaration order, each carrying a fixed title string.
 */
package com.brinobex.elderly.general.ui.health.report

enum class HealthReportAnalysisStage(val title: String) {
    TextExtracting("文字提取中"),
    NumericAnalyzing("数值匹配与分析中"),
    GeneratingAdvice("生成健康建议单")
}
