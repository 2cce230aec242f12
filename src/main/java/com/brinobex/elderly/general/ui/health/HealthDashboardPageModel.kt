/*
 * Read-only display extensions turn the mapped dashboard models into text and flags for the health
 * screen. Blank values are replaced with the "--" placeholder or a fixed fallback phrase, so views
 * need not handle empty strings. The station flags decide which contact and navigation actions are
 * offered.
 */
package com.brinobex.elderly.general.ui.health

import com.brinobex.elderly.general.R

private const val EmptyValueText = "--"

internal val HealthBroadcast.displayTitle: String
    get() = title.trim().ifEmpty { "健康动态" }

internal val HealthBroadcast.displayContent: String
    get() = content.trim().ifEmpty { "暂无动态" }

/**
 * Both checks are needed: the empty station from the mapper has hasStation false, and a blank name
 * hides details even when hasStation is true.
 */
internal val HealthStation.shouldShowStationDetails: Boolean
    get() = hasStation && name.isNotBlank()

internal val HealthStation.displayName: String
    get() = if (shouldShowStationDetails) name.trim() else "附近暂无驿站"

internal val HealthStation.canContactStation: Boolean
    get() = phone.isNotBlank()

internal val HealthStation.canContactButler: Boolean
    get() = butlerPhone.isNotBlank()

/**
 * Either coordinates alone or a non-blank address alone is enough to navigate.
 */
internal val HealthStation.canNavigate: Boolean
    get() = (latitude != null && longitude != null) || address.isNotBlank()

internal val HealthOverview.titleRes: Int
    get() = R.string.health_dashboard_overview_title

/**
 * This returns null rather than a placeholder, so callers can hide the timestamp. Values
 * containing "--:--" count as unfilled times.
 */
internal val HealthOverview.displayUpdatedAt: String?
    get() = updatedAt
        .trim()
        .takeIf { value ->
            value.isNotEmpty() &&
                value != EmptyValueText &&
                !value.contains("--:--") &&
                !value.equals("null", ignoreCase = true)
        }

/**
 * normalCount is clamped into 0..totalCount, so 7 normal out of 5 shows "5/5". A zero total or a
 * NoData status shows "--".
 */
internal val HealthOverview.displayScoreText: String
    get() = if (totalCount > 0 && status != HealthIndicatorStatus.NoData) {
        "${normalCount.coerceIn(0, totalCount)}/$totalCount"
    } else {
        EmptyValueText
    }

internal val HealthOverview.displayNormalIndicators: String
    get() = indicatorNames(HealthIndicatorStatus.Normal)

internal val HealthOverview.displayAttentionIndicators: String
    get() = indicatorNames(HealthIndicatorStatus.Abnormal)

/**
 * Names of matching badges are joined with "、", or "--" when none match. Badges with any other
 * status appear in neither list.
 */
private fun HealthOverview.indicatorNames(status: HealthIndicatorStatus): String = badges
    .filter { it.status == status }
    .joinToString("、") { it.name }
    .ifEmpty { EmptyValueText }

internal val HealthSuggestion.displayTitle: String
    get() = title.trim().ifEmpty { EmptyValueText }

internal val HealthSuggestion.displayContent: String
    get() = content.trim().ifEmpty { EmptyValueText }

// 没有建议时返回一条占位建议。
internal val HealthDashboardData.displaySuggestions: List<HealthSuggestion>
    get() = suggestions.ifEmpty {
        // The placeholder uses order 1, the same order the mapper gives its single risk tip.
        listOf(
            HealthSuggestion(
                order = 1,
                title = EmptyValueText,
                content = EmptyValueText,
            ),
        )
    }

internal val HealthMetric.displayValue: String
    get() = value.trim().ifEmpty { EmptyValueText }

/**
 * The unit is only trimmed; an empty unit stays empty and gets no placeholder.
 */
internal val HealthMetric.displayUnit: String
    get() = unit.trim()

internal val HealthMetric.displayNote: String?
    get() = note?.trim()?.takeIf { it.isNotEmpty() }

internal val HealthBodyComposition.displayWeightValue: String
    get() = weightValue.trim().ifEmpty { EmptyValueText }

internal val HealthBodyComposition.displayWeightUnit: String
    get() = weightUnit.trim()

internal val HealthBodyComposition.displayBmiValue: String
    get() = bmiValue.trim().ifEmpty { EmptyValueText }
