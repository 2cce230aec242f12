package com.brinobex.elderly.general.ui.health.report

/** 图片解码描述。 */
data class HealthReportImageDecodeSpec(
    val cropToViewport: Boolean,
    val sizeMultiplier: Float
)
