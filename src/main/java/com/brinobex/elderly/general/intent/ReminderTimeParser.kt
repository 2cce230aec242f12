/*
 * Turns a reminder's time text into epoch milliseconds. parse tries, in order, a "+N分钟" relative
 * form, a "明天"-prefixed clock time, a plain HH:mm with an optional date, and then ISO text. If
 * that attempt yields null or throws, runCatching sends control to parseIso on the fallback
 * string. parseServerTime reuses the same ISO parser with the Asia/Shanghai zone fixed.
 */
package com.brinobex.elderly.general.intent

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object ReminderTimeParser {
    /**
     * Accepts only 00:00 to 23:59 with two-digit hours, so "9:30" fails here and falls through to
     * the ISO branch.
     */
    private val clock = Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$")
    private val relative = Regex("^\\+(\\d+)分钟$")

    fun parse(
        hhmm: String?,
        dateYmd: String?,
        fallbackDateTimeIso: String?,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
        defaultToTomorrowWhenPastOnSameDay: Boolean = true
    ): Long? {
        val clockText = hhmm.orEmpty().trim()
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
        return runCatching {
            when {
                // With nowEpochMs=1000, "+5分钟" gives 1000+300000=301000. Zero or oversized digits
                // give null, and addExact overflow throws; both paths reach the fallback.
                relative.matches(clockText) ->
                    relative.matchEntire(clockText)!!.groupValues[1].toLongOrNull()
                        ?.takeIf { it > 0 }
                        ?.let { Math.addExact(nowEpochMs, Math.multiplyExact(it, 60_000L)) }

                clockText.startsWith("明天") && clock.matches(clockText.removePrefix("明天")) -> {
                    val resolved = now.toLocalDate().plusDays(1)
                        .atTime(LocalTime.parse(clockText.removePrefix("明天")))
                        .atZone(zoneId)
                    resolved.toInstant().toEpochMilli()
                }

                clock.matches(clockText) -> {
                    val date = dateYmd
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(LocalDate::parse)
                        ?: now.toLocalDate()
                    // The regex has already vetted the time. A malformed dateYmd makes
                    // LocalDate.parse throw, which sends control to the fallback.
                    var resolved = date.atTime(LocalTime.parse(clockText)).atZone(zoneId)
                    // This applies only when no date was given. At 18:00, "08:00" resolves to
                    // 08:00 tomorrow, and a time exactly equal to now also rolls forward.
                    if (defaultToTomorrowWhenPastOnSameDay &&
                        dateYmd.isNullOrBlank() &&
                        resolved.toInstant().toEpochMilli() <= nowEpochMs
                    ) {
                        resolved = resolved.plusDays(1)
                    }
                    resolved.toInstant().toEpochMilli()
                }

                else -> parseIso(clockText, zoneId)
            }
        }.getOrNull() ?: parseIso(fallbackDateTimeIso.orEmpty().trim(), zoneId)
    }

    fun parseServerTime(value: String?): Long? {
        return parseIso(
            value.orEmpty().trim(),
            ZoneId.of("Asia/Shanghai")
        )
    }

    private fun parseIso(value: String, zoneId: ZoneId): Long? {
        if (value.isBlank()) return null
        // Each runCatching returns from parseIso on success. A failure moves on to the next,
        // looser format.
        runCatching { return Instant.parse(value).toEpochMilli() }
        runCatching { return OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        val formats = listOf(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm[:ss]").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm[:ss]").withResolverStyle(ResolverStyle.STRICT)
        )
        formats.forEach { formatter ->
            runCatching {
                // Zone-less text is read in the caller's zone. STRICT with uuuu rejects impossible
                // dates such as 02-30.
                return LocalDateTime.parse(value, formatter).atZone(zoneId).toInstant().toEpochMilli()
            }
        }
        return null
    }
}
