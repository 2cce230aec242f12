/*
 * Converts the nullable dashboard and station API responses into one HealthDashboardData for the
 * health screen. toHealthDashboardData picks readings out of the indicators and merges badges by
 * name. It hands the station block to toHealthStation, which builds the opening-hours text through
 * formatBusinessHours. Every API text goes through dashboardText, so blank, "--" and "null"
 * strings all fall back to defaults, and any missing reading shows as "--". A null receiver is
 * accepted and yields a fully defaulted result.
 */
package com.brinobex.elderly.general.ui.health

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.HealthDashboardIndicatorData
import com.brinobex.elderly.general.api.HealthDashboardResponseData
import com.brinobex.elderly.general.api.HealthStationsResponseData
import com.brinobex.elderly.general.api.HealthVoiceBroadcast

/**
 * Index 0 is Monday; formatBusinessHours maps API week numbers 1..7 onto this list by subtracting
 * one, so 0, null or out-of-range numbers resolve to no name.
 */
private val WeekdayNames = listOf(
    "周一",
    "周二",
    "周三",
    "周四",
    "周五",
    "周六",
    "周日"
)

internal fun HealthDashboardResponseData?.toHealthDashboardData(
    stations: HealthStationsResponseData? = null,
    voiceBroadcast: HealthVoiceBroadcast? = null,
): HealthDashboardData {
    val indicators = this?.indicators
    val bloodPressureHigh = indicators?.bloodPressureHigh
    val bloodPressureLow = indicators?.bloodPressureLow
    // Pulse rate wins over heart rate; heart rate is used only when the pulseRate object is null,
    // not when it exists with a blank value.
    val pulse = indicators?.pulseRate ?: indicators?.heartRate
    val oxygen = indicators?.bloodOxygen
    val generalBloodSugar = indicators?.bloodSugar
    val fastingBloodSugar = indicators?.bloodSugarFasting
    val postprandialBloodSugar = indicators?.bloodSugarPostprandial
    // True when either split reading object exists, even if its value is blank; it only decides
    // whether the "空腹/餐后" note is attached.
    val hasSplitBloodSugar = fastingBloodSugar != null || postprandialBloodSugar != null
    // Badges without a usable name or with NoData status are dropped. The rest are grouped by name
    // in first-seen order, and each group's statuses are merged through
    // HealthIndicatorStatus.summarize, so two badges with the same name become one.
    val badges = this?.badges
        .orEmpty()
        .filterNotNull()
        .mapNotNull { badge ->
            val name = badge.name.dashboardText() ?: return@mapNotNull null
            val status = HealthIndicatorStatus.fromApi(badge.status)
            if (status == HealthIndicatorStatus.NoData) {
                null
            } else {
                HealthOverviewBadge(name = name, status = status)
            }
        }
        .groupBy { it.name }
        .map { (name, groupedBadges) ->
            HealthOverviewBadge(
                name = name,
                status = HealthIndicatorStatus.summarize(groupedBadges.map { it.status }),
            )
        }

    // The broadcast shows the voice broadcast's title and text; updatedAt is always empty and
    // bmiValue is always "--" here, so the display-layer fallbacks decide what the user sees.
    return HealthDashboardData(
        broadcast = HealthBroadcast(
            title = voiceBroadcast?.title.dashboardText() ?: "健康动态",
            content = voiceBroadcast?.text.dashboardText().orEmpty(),
        ),
        station = stations.toHealthStation(),
        overview = HealthOverview(
            updatedAt = "",
            badges = badges,
        ),
        suggestions = this?.riskTip.dashboardText()
            ?.let { riskTip -> listOf(HealthSuggestion(order = 1, title = "健康提示", content = riskTip)) }
            .orEmpty(),
        metrics = listOf(
            HealthMetric(
                name = "血压",
                value = combineReadings(bloodPressureHigh, bloodPressureLow),
                unit = bloodPressureHigh?.unit.dashboardText()
                    ?: bloodPressureLow?.unit.dashboardText()
                    ?: "mmHg",
                iconRes = R.drawable.health_dashboard_heart,
            ),
            HealthMetric(
                name = pulse?.label.dashboardText() ?: "脉率",
                value = pulse.readingValue(),
                unit = pulse?.unit.dashboardText() ?: "次/分",
                iconRes = R.drawable.health_dashboard_ecg,
            ),
            HealthMetric(
                name = oxygen?.label.dashboardText() ?: "血氧",
                value = oxygen.readingValue(),
                unit = oxygen?.unit.dashboardText() ?: "%",
                iconRes = R.drawable.health_dashboard_spo2,
            ),
            HealthMetric(
                name = generalBloodSugar?.label.dashboardText() ?: "血糖",
                value = if (generalBloodSugar != null) {
                    // A non-null general reading takes priority even if its value is blank; it
                    // then shows "--" instead of falling back to the fasting and postprandial
                    // readings.
                    generalBloodSugar.readingValue()
                } else {
                    // For example, fasting "5.6" with no postprandial reading gives "5.6/--", and
                    // both missing gives "--".
                    combineReadings(fastingBloodSugar, postprandialBloodSugar)
                },
                unit = if (generalBloodSugar != null) {
                    generalBloodSugar.unit.dashboardText() ?: "mmol/L"
                } else {
                    fastingBloodSugar?.unit.dashboardText()
                        ?: postprandialBloodSugar?.unit.dashboardText()
                        ?: "mmol/L"
                },
                iconRes = R.drawable.health_dashboard_blood,
                note = "空腹/餐后".takeIf { generalBloodSugar == null && hasSplitBloodSugar },
            ),
        ),
        bodyComposition = HealthBodyComposition(
            name = indicators?.weight?.label.dashboardText() ?: "智能体脂秤",
            weightValue = indicators?.weight.readingValue(),
            weightUnit = indicators?.weight?.unit.dashboardText() ?: "kg",
            bmiLabel = "BMI",
            bmiValue = "--",
            iconRes = R.drawable.health_dashboard_bmi,
        ),
        reportCount = (this?.reportCount ?: 0).coerceAtLeast(0),
        latestReport = this?.latestReport,
    )
}

/** 去除首尾空白；空串、“--”和“null”都视为无值。 */
private fun String?.dashboardText(): String? = this
    ?.trim()
    ?.takeIf { it.isNotEmpty() && it != "--" && !it.equals("null", ignoreCase = true) }

/**
 * A missing indicator, a missing value and placeholder text all yield "--".
 */
private fun HealthDashboardIndicatorData?.readingValue(): String {
    return this?.value.dashboardText() ?: "--"
}

/** 两侧都无值时返回“--”，否则以“/”拼接两侧读数。 */
private fun combineReadings(
    first: HealthDashboardIndicatorData?,
    second: HealthDashboardIndicatorData?,
): String {
    val firstValue = first.readingValue()
    val secondValue = second.readingValue()
    // The check compares against the "--" produced by readingValue, so a raw "--" from the API
    // also counts as missing. For example, high "130" and low "85" give "130/85", and only high
    // "130" gives "130/--".
    return if (firstValue == "--" && secondValue == "--") {
        "--"
    } else {
        "$firstValue/$secondValue"
    }
}

// 取第一个有名称的服务站；没有时返回空站点。
internal fun HealthStationsResponseData?.toHealthStation(): HealthStation {
    // Only the first station with a usable name is chosen, and later stations are ignored. When
    // none qualifies, a station with hasStation false and empty texts is returned, so the butler
    // phone is dropped as well.
    val firstStation = this
        ?.items
        .orEmpty()
        .filterNotNull()
        .firstOrNull { station -> station.name.dashboardText() != null }
        ?: return HealthStation(
            name = "",
            subtitle = "",
            address = "",
            businessHours = "",
            hasStation = false,
        )

    val address = firstStation.address.dashboardText().orEmpty()
    return HealthStation(
        name = firstStation.name.dashboardText().orEmpty(),
        subtitle = firstStation.description.dashboardText().orEmpty(),
        address = address,
        businessHours = formatBusinessHours(
            startWeek = firstStation.jobStartWeek,
            endWeek = firstStation.jobEndWeek,
            startTime = firstStation.jobStartTime,
            endTime = firstStation.jobEndTime,
        ),
        phone = firstStation.phone.dashboardText().orEmpty(),
        butlerPhone = this
            ?.butler
            ?.phone
            .dashboardText()
            .orEmpty(),
        latitude = firstStation.latitude,
        longitude = firstStation.longitude,
    )
}

private fun formatBusinessHours(
    startWeek: Int?,
    endWeek: Int?,
    startTime: String?,
    endTime: String?,
): String {
    // For example, startWeek 1 and endWeek 5 resolve to "周一" and "周五".
    val start = WeekdayNames.getOrNull((startWeek ?: 0) - 1)
    val end = WeekdayNames.getOrNull((endWeek ?: 0) - 1)
    val dateText = when {
        // Equal start and end collapse to a single day name. When only one side resolves, that
        // side is shown alone.
        start != null && end != null && start != end -> "${start}至$end"
        start != null -> start
        end != null -> end
        else -> null
    }
    // Each bound is cleaned by dashboardText. For example, "08:00" and "18:00" give "08:00—18:00",
    // and a lone start time is shown by itself.
    val timeText = when {
        startTime.dashboardText() != null && endTime.dashboardText() != null -> {
            "${startTime.dashboardText()}—${endTime.dashboardText()}"
        }
        startTime.dashboardText() != null -> startTime.dashboardText()
        endTime.dashboardText() != null -> endTime.dashboardText()
        else -> null
    }
    // Date and time parts are joined by a space and prefixed with "营业时间". When both parts are
    // missing, the result is an empty string, not the bare prefix.
    return listOfNotNull(dateText, timeText)
        .joinToString(" ")
        .takeIf { it.isNotEmpty() }
        ?.let { "营业时间 $it" }
        .orEmpty()
}
