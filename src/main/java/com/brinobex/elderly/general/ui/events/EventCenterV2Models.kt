/*
 * Turns raw event feed records into display models for an event center screen.
 * buildEventCenterUiState drops unusable feeds and sorts the rest into matches or activities.
 * buildEventCenterV2Cards then works out each item's status, button, subtitle and time texts
 * against one shared "now" in Shanghai time, so status and labels agree.
 * eventCenterRecommendations picks a few activity cards from those results.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedItemData
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

fun buildEventCenterUiState(
    feeds: List<EventFeedItemData> = emptyList(),
    isLoading: Boolean = false,
    errorMessage: String? = null
): EventCenterUiState {
    val items = feeds.mapNotNull { feed ->
        val id = feed.id?.takeIf { it > 0 } ?: return@mapNotNull null
        val name = feed.name?.trim().orEmpty()
        if (name.isEmpty()) return@mapNotNull null
        val kind = feed.kind?.trim()?.lowercase().orEmpty()
        // Kind is compared after trimming and lowercasing. Any kind without one of these keywords,
        // including a null or empty one, becomes Activity.
        val type = if (
            kind == "match" ||
            kind.contains("赛事") ||
            kind.contains("比赛") ||
            kind.contains("competition") ||
            kind.contains("contest")
        ) {
            EventCenterItemType.Match
        } else {
            EventCenterItemType.Activity
        }
        EventCenterItem(id = id, type = type, title = name, source = feed)
    }
    return EventCenterUiState(items = items, isLoading = isLoading, errorMessage = errorMessage)
}

fun eventCenterNow(): LocalDateTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))

fun buildEventCenterV2Cards(
    items: List<EventCenterItem>,
    now: LocalDateTime = eventCenterNow()
): List<EventCenterV2Card> {
    val cards = items.map { item ->
        val status = v2Status(item.source, item.type, now)
        val activityAction = resolveActivityAction(item.source, now)
        val activityRegistrationFull = isActivitySignupFull(item.source)
        // A match shows the ranking only once its status is Ongoing or Ended. An activity gets the
        // register button only if all three hold: the feed action allows registering, it is not
        // full, and the status is Registering. Every other case falls back to Detail.
        val cardAction = when {
            item.type == EventCenterItemType.Match &&
                (status == EventCenterV2Status.Ongoing || status == EventCenterV2Status.Ended) ->
                EventCenterV2Action.Ranking

            item.type == EventCenterItemType.Activity &&
                activityAction == ActivityAction.Register &&
                !activityRegistrationFull &&
                status == EventCenterV2Status.Registering ->
                EventCenterV2Action.Register

            else -> EventCenterV2Action.Detail
        }
        val categoryLabel = item.source.typeName?.trim()?.takeIf { it.isNotEmpty() }
        val subtitle = listOfNotNull(
            if (item.type == EventCenterItemType.Match) "赛事" else "活动",
            categoryLabel
        ).joinToString(" · ")
        val startsAt = parseActivityDateTime(item.source.startTime)
        EventCenterV2Card(
            item = item,
            status = status,
            typeText = subtitle,
            startText = formatItemStartTime(startsAt, now),
            recommendationTime = formatRecommendationTime(
                dateTime = startsAt,
                fallbackText = item.source.startTime,
                now = now
            ),
            participationText = v2ParticipationText(item.source, item.type),
            action = cardAction,
            actionText = when (cardAction) {
                EventCenterV2Action.Ranking -> "排行榜"
                EventCenterV2Action.Register -> "立即报名"
                // A joined activity shows the joined label even when it is full. The full label
                // appears only while the status is Registering.
                EventCenterV2Action.Detail -> when {
                    item.type == EventCenterItemType.Match -> "查看详情"
                    item.source.joined == true -> "已报名"
                    activityRegistrationFull && status == EventCenterV2Status.Registering -> "名额已满"
                    else -> "查看详情"
                }
            }
        )
    }
    // When two cards share a key, the first one in input order is kept.
    return cards.distinctBy { it.key }
}

fun eventCenterRecommendations(
    cards: List<EventCenterV2Card>
): List<EventCenterV2Card> = cards
    .asSequence()
    .filter { it.item.type == EventCenterItemType.Activity }
    .distinctBy { it.key }
    .take(5)
    .toList()

private fun v2Status(
    item: EventFeedItemData,
    type: EventCenterItemType,
    now: LocalDateTime
): EventCenterV2Status {
    val starts = parseActivityDateTime(item.startTime)
    val ends = parseActivityDateTime(item.endTime)
    val signupStarts = parseActivityDateTime(item.applyStartTime)
    val signupEnds = parseActivityDateTime(item.applyEndTime)
    // A match with status code 3 counts as ended even when it has no end time.
    val finished = (type == EventCenterItemType.Match && item.status == 3) ||
        (ends != null && !now.isBefore(ends))
    // The order of these checks matters. For example, once the start time has passed, the status
    // is Ongoing even if the signup window is still open. An item with no parseable times is
    // Upcoming.
    return when {
        finished -> EventCenterV2Status.Ended
        starts != null && !now.isBefore(starts) -> EventCenterV2Status.Ongoing
        signupStarts != null && now.isBefore(signupStarts) -> EventCenterV2Status.Upcoming
        signupEnds != null && now.isAfter(signupEnds) -> EventCenterV2Status.Closed
        signupStarts != null || signupEnds != null -> EventCenterV2Status.Registering
        else -> EventCenterV2Status.Upcoming
    }
}

private fun formatItemStartTime(dateTime: LocalDateTime?, now: LocalDateTime): String {
    if (dateTime == null) return "时间待定"
    val date = dateTime.toLocalDate()
    val today = now.toLocalDate()
    // The time is shown only for today and yesterday. Other dates show just the day, and the year
    // is added only when it differs from the current year.
    val pattern = when {
        date == today -> "今天HH:mm开始"
        date == today.minusDays(1) -> "昨天HH:mm开始"
        dateTime.year == now.year -> "MM月dd日开始"
        else -> "yyyy年MM月dd日开始"
    }
    return dateTime.format(DateTimeFormatter.ofPattern(pattern))
}

private fun formatRecommendationTime(
    dateTime: LocalDateTime?,
    fallbackText: String?,
    now: LocalDateTime
): String {
    if (dateTime == null) return fallbackText.orEmpty().ifBlank { "时间待定" }
    val today = now.toLocalDate()
    val date = dateTime.toLocalDate()
    // The day gap is negative for past dates, so yesterday gives -1. The year check comes before
    // the weekday case. A date three days away that falls in another year therefore shows its full
    // date, not a weekday name.
    val days = ChronoUnit.DAYS.between(today, date)
    val time = dateTime.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when {
        days == 0L -> "今天$time"
        days == -1L -> "昨天$time"
        dateTime.year != now.year -> dateTime.format(
            DateTimeFormatter.ofPattern("yyyy年MM月dd日HH:mm")
        )
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives an index
        // from 0 to 6.
        days in -6..6 -> listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[
            dateTime.dayOfWeek.value - 1
        ] + time
        else -> dateTime.format(DateTimeFormatter.ofPattern("MM月dd日HH:mm"))
    }
}

private fun v2ParticipationText(item: EventFeedItemData, type: EventCenterItemType): String {
    return if (type == EventCenterItemType.Match) {
        "${item.teams?.size ?: 0}支队伍已报名"
    } else {
        // A negative count is treated as 0. A null or non-positive maxNum means there is no limit.
        // The number of places left never goes below 0: with a limit of 10 and 12 sign-ups, it
        // shows 0.
        val current = (item.num ?: 0).coerceAtLeast(0)
        val max = item.maxNum ?: 0
        if (max > 0) {
            "限额${max}人·仅剩${(max - current).coerceAtLeast(0)}个名额"
        } else {
            "${current}人已报名·不限名额"
        }
    }
}
