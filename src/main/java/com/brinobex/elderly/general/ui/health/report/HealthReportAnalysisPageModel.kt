/*
 * Turns health report API data into list UI state and builds the navigation routes for report
 * detail and progress screens. Each raw list entry becomes a UI item with a formatted time, a
 * title and status text. Each loaded page is merged into the current state, deduplicated by id and
 * re-sorted under the active sort state. Sort state cycles through three values and maps to an API
 * order. Route ids are URL-encoded and must be read back through decodeHealthReportAnalysisId.
 */
package com.brinobex.elderly.general.ui.health.report

import com.brinobex.elderly.general.api.HealthReportAnalysisListData
import com.brinobex.elderly.general.api.HealthReportAnalysisPageData
import com.brinobex.elderly.general.api.HealthReportSortOrder
import com.brinobex.elderly.general.api.HealthReportStatusData

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale

const val HealthReportAnalysisDetailRoute = "health_report_analysis_detail?reportId={reportId}"
const val HealthReportAnalysisIdArg = "reportId"
const val HealthReportAnalysisPageSize = 10
const val HealthReportAnalysisProgressRoute = "health_report_analysis_progress?reportId={reportId}"
const val HealthReportAnalysisTitle = "体检报告分析"

/**
 * formatHealthReportTime tries these patterns in list order, and the first one that parses
 * strictly wins.
 */
private val HealthReportTimePatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd HH:mm",
    "yyyy.MM.dd HH:mm:ss",
    "yyyy.MM.dd HH:mm",
    "yyyy/MM/dd HH:mm:ss",
    "yyyy/MM/dd HH:mm",
    "yyyy年MM月dd日 HH:mm"
)

fun String?.toHealthReportProcessStatus(): HealthReportProcessStatus {
    // Surrounding whitespace and case are ignored. Null, blank or unlisted values become Unknown.
    // Locale.US keeps lowercasing independent of the device locale.
    return when (orEmpty().trim().lowercase(Locale.US)) {
        "pending" -> HealthReportProcessStatus.Pending
        "processing" -> HealthReportProcessStatus.Processing
        "completed" -> HealthReportProcessStatus.Completed
        "failed" -> HealthReportProcessStatus.Failed
        else -> HealthReportProcessStatus.Unknown
    }
}

fun HealthReportAnalysisStage.stagesUntil(target: HealthReportAnalysisStage): List<HealthReportAnalysisStage> {
    // Returns the stages after this one, up to and including target, in enum order. For example,
    // ordinal 0 with a target at ordinal 2 gives the entries at ordinals 1 and 2. It returns an
    // empty list when target is not later.
    if (target.ordinal <= ordinal) return emptyList()
    return HealthReportAnalysisStage.entries.subList(ordinal + 1, target.ordinal + 1)
}

fun HealthReportStatusData.toHealthReportAnalysisStage(
    current: HealthReportAnalysisStage = HealthReportAnalysisStage.TextExtracting
): HealthReportAnalysisStage {
    val progressText = progress.orEmpty()
    // Infer the stage from keywords in the progress text; never go backwards
    val inferredStage = when {
        progressText.contains("建议") || progressText.contains("生成") -> HealthReportAnalysisStage.GeneratingAdvice
        progressText.contains("数值") || progressText.contains("匹配") || progressText.contains("分析") -> HealthReportAnalysisStage.NumericAnalyzing
        progressText.contains("文字") || progressText.contains("提取") -> HealthReportAnalysisStage.TextExtracting
        else -> current
    }
    // The stage never moves backwards. If current is NumericAnalyzing and the text matches only
    // extraction keywords, current is kept.
    return if (inferredStage.ordinal >= current.ordinal) inferredStage else current
}

/**
 * More pages are requested only while content is shown, no refresh, sort or load-more is running,
 * and pages remain.
 */
val HealthReportAnalysisState.canLoadMore: Boolean
    get() = status == HealthReportAnalysisListStatus.Content &&
        !isRefreshing &&
        !isSorting &&
        !isLoadingMore &&
        currentPage < lastPage

fun HealthReportAnalysisPageData.resolveHealthReportLastPage(
    requestedPage: Int,
    requestedPageSize: Int
): Int {
    // Missing or non-positive API paging fields fall back to the requested values, clamped to at
    // least 1.
    val resolvedCurrentPage = currentPage
        ?.takeIf { it > 0 }
        ?: requestedPage.coerceAtLeast(1)
    val resolvedPageSize = perPage
        ?.takeIf { it > 0 }
        ?: requestedPageSize.coerceAtLeast(1)
    // This is ceiling division: total 25 with page size 10 gives (25 + 9) / 10 = 3. A total of 0
    // still yields 1.
    val totalLastPage = total
        ?.takeIf { it >= 0 }
        ?.let { total ->
            ((total + resolvedPageSize - 1) / resolvedPageSize).coerceAtLeast(1)
        }

    // Priority order is a positive API lastPage, then the page count derived from total, then the
    // current page. The result is never below the current page.
    return (lastPage
        ?.takeIf { it > 0 }
        ?: totalLastPage
        ?: resolvedCurrentPage)
        .coerceAtLeast(resolvedCurrentPage)
}

fun HealthReportAnalysisListData.toHealthReportAnalysisUiItem(): HealthReportAnalysisUiItem {
    val formattedCreatedAt = formatHealthReportTime(createdAt.orEmpty())
    val itemStatus = status.toHealthReportProcessStatus().toHealthReportItemStatus()
    return HealthReportAnalysisUiItem(
        id = id?.takeIf { it > 0L }?.toString().orEmpty(),
        title = formattedCreatedAt
            .takeIf { it.length >= 11 }
            ?.take(11)
            ?.replace(" ", "")
            ?.plus(HealthReportAnalysisTitle)
            ?: HealthReportAnalysisTitle,
        createdAt = formattedCreatedAt,
        status = itemStatus,
        statusText = itemStatus.displayStatusText(failReason)
    )
}

fun createHealthReportAnalysisDetailRoute(reportId: String): String {
    // The id is URL-encoded so characters such as & or = cannot break the query argument.
    return "health_report_analysis_detail?$HealthReportAnalysisIdArg=${reportId.encodeHealthReportRouteValue()}"
}

fun createHealthReportAnalysisProgressRoute(reportId: String): String {
    return "health_report_analysis_progress?$HealthReportAnalysisIdArg=${reportId.encodeHealthReportRouteValue()}"
}

fun decodeHealthReportAnalysisId(value: String?): String {
    return value.orEmpty().decodeHealthReportRouteValue()
}

fun HealthReportSortState.next(): HealthReportSortState {
    return when (this) {
        HealthReportSortState.Default -> HealthReportSortState.Ascending
        HealthReportSortState.Ascending -> HealthReportSortState.Descending
        HealthReportSortState.Descending -> HealthReportSortState.Default
    }
}

fun HealthReportSortState.apiOrder(): HealthReportSortOrder {
    return when (this) {
        // Default requests descending order from the API, matching the local sort for Default.
        HealthReportSortState.Default,
        HealthReportSortState.Descending -> HealthReportSortOrder.Descending
        HealthReportSortState.Ascending -> HealthReportSortOrder.Ascending
    }
}

fun List<HealthReportAnalysisUiItem>.sortByHealthReportDate(
    sortState: HealthReportSortState
): List<HealthReportAnalysisUiItem> {
    // false sorts before true, so items with a blank createdAt go last in both directions. The
    // secondary key compares formatted strings as text, which is chronological only for
    // zero-padded formatted times.
    val missingTimeLast = compareBy<HealthReportAnalysisUiItem> { it.createdAt.isBlank() }
    return when (sortState) {
        HealthReportSortState.Default,
        HealthReportSortState.Descending -> sortedWith(
            missingTimeLast.thenByDescending { it.createdAt }
        )
        HealthReportSortState.Ascending -> sortedWith(
            missingTimeLast.thenBy { it.createdAt }
        )
    }
}

fun HealthReportAnalysisState.withHealthReportSortState(
    sortState: HealthReportSortState
): HealthReportAnalysisState {
    // Only items are re-sorted locally; paging fields are unchanged.
    return copy(
        sortState = sortState,
        items = items.sortByHealthReportDate(sortState)
    )
}

fun HealthReportAnalysisState.withHealthReportPage(
    apiItems: List<HealthReportAnalysisUiItem>,
    page: Int,
    apiLastPage: Int?,
    apiTotal: Int?,
    isFirstPage: Boolean
): HealthReportAnalysisState {
    val resolvedPage = page.coerceAtLeast(1)
    // Later items with the same id replace earlier ones
    val mergedItems = if (isFirstPage) {
        apiItems
    } else {
        items + apiItems
    }
        .filter { it.id.isNotBlank() }
        .associateBy { it.id }
        .values
        .toList()
        .sortByHealthReportDate(sortState)
    // The total is never below the number of items held, and it is zero when nothing is held, even
    // if the API reports more.
    val resolvedTotal = when {
        mergedItems.isEmpty() -> 0
        apiTotal != null -> apiTotal.coerceAtLeast(mergedItems.size)
        else -> mergedItems.size
    }

    // Every loading flag is cleared, which lets canLoadMore become true again.
    return copy(
        status = if (mergedItems.isEmpty()) {
            HealthReportAnalysisListStatus.Empty
        } else {
            HealthReportAnalysisListStatus.Content
        },
        items = mergedItems,
        currentPage = resolvedPage,
        lastPage = apiLastPage?.coerceAtLeast(resolvedPage) ?: resolvedPage,
        total = resolvedTotal,
        isRefreshing = false,
        isSorting = false,
        isLoadingMore = false
    )
}

/**
 * Pending, Processing and Unknown all display as analyzing.
 */
private fun HealthReportProcessStatus.toHealthReportItemStatus(): HealthReportAnalysisItemStatus {
    return when (this) {
        HealthReportProcessStatus.Completed -> HealthReportAnalysisItemStatus.Completed
        HealthReportProcessStatus.Failed -> HealthReportAnalysisItemStatus.Failed
        HealthReportProcessStatus.Pending,
        HealthReportProcessStatus.Processing,
        HealthReportProcessStatus.Unknown -> HealthReportAnalysisItemStatus.Analyzing
    }
}

private fun HealthReportAnalysisItemStatus.displayStatusText(failReason: String?): String {
    return when (this) {
        HealthReportAnalysisItemStatus.Completed -> "解析完成 ｜ 已生成健康分析报告"
        HealthReportAnalysisItemStatus.Failed -> {
            // A null or blank reason is replaced by generic advice text.
            val reason = failReason?.trim().orEmpty()
            "解析失败 ｜ " + if (reason.isBlank()) "建议重新上传清晰照片" else reason
        }
        HealthReportAnalysisItemStatus.Analyzing -> "解析中..."
    }
}

private fun formatHealthReportTime(rawTime: String): String {
    val time = rawTime.trim()
    if (time.isBlank()) return ""
    // Non-lenient parsing rejects out-of-range fields. runCatching turns a parse failure into
    // null, so the next pattern is tried. If no pattern fits, the trimmed raw text is returned
    // unchanged.
    val parsedTime = HealthReportTimePatterns.firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(time)
        }.getOrNull()
    } ?: return time
    // The output pattern is also the last input pattern, so already formatted values parse again
    // to the same text.
    return SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(parsedTime)
}

private fun String.encodeHealthReportRouteValue(): String {
    // URLEncoder encodes spaces as +, and URLDecoder turns them back into spaces.
    return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
}

private fun String.decodeHealthReportRouteValue(): String {
    return URLDecoder.decode(this, StandardCharsets.UTF_8.name())
}
