/*
 * Three list sort orders; the view model moves through them with next() and sends apiOrder() to
 * the API.
 */
package com.brinobex.elderly.general.ui.health.report

/**
 * 排序状态，接口请求使用后端 order 字段。
 */
enum class HealthReportSortState {
    Default,
    Ascending,
    Descending
}
