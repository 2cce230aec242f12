/*
 * Turns a loosely shaped health report analysis response into values ready for display and speech.
 * Each resolver reads the top-level field first. It falls back to the same field under the nested
 * analysis object only when the top-level one yields nothing usable. Raw JsonElement fields go
 * through toElements, which accepts a single value or an array, and the private converters keep
 * only non-blank string values, trimmed and deduplicated. Advice items are built from the
 * suggestion resolvers, and the playback text is built from the content and the advice items.
 */
package com.brinobex.elderly.general.ui.health.report

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.brinobex.elderly.general.api.HealthReportAbnormalIndicatorData
import com.brinobex.elderly.general.api.HealthReportAnalysisData
import com.brinobex.elderly.general.api.HealthReportRiskFactorData
import com.brinobex.elderly.general.api.HealthReportSuggestionsData

/**
 * Fullscreen gets HealthReportImageDecodeSpec(false, 2f), and every other view gets (true, 1f).
 */
internal fun resolveHealthReportImageDecodeSpec(fullscreen: Boolean): HealthReportImageDecodeSpec =
    if (fullscreen) {
        HealthReportImageDecodeSpec(false, 2f)
    } else {
        HealthReportImageDecodeSpec(true, 1f)
    }

/**
 * A null list gives an empty result. Entries are trimmed before blanks are removed and duplicates
 * dropped, so " a.png" and "a.png" collapse into one entry, keeping first-seen order.
 */
internal fun HealthReportAnalysisData.resolveHealthReportImages(): List<String> =
    (images ?: emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

/**
 * The elvis falls back to the nested content, and when both are missing or blank the result is the
 * empty string, never null.
 */
internal fun HealthReportAnalysisData.resolveHealthReportContent(): String =
    content.validHealthReportText()
        ?: analysis?.content.validHealthReportText()
        .orEmpty()

internal fun HealthReportAnalysisData.resolveHealthReportSuggest(): String =
    suggest.validHealthReportText()
        ?: analysis?.suggest.validHealthReportText()
        .orEmpty()

/**
 * An empty top-level list triggers the fallback. With no analysis object, the null receiver still
 * yields an empty list, so the result is never null.
 */
internal fun HealthReportAnalysisData.resolveHealthReportRiskFactors(): List<HealthReportRiskFactorData> =
    riskFactors.toRiskFactors()
        .takeIf { it.isNotEmpty() }
        ?: analysis?.riskFactors.toRiskFactors()

internal fun HealthReportAnalysisData.resolveHealthReportAbnormalIndicators(): List<HealthReportAbnormalIndicatorData> =
    abnormalIndicators.toAbnormalIndicators()
        .takeIf { it.isNotEmpty() }
        ?: analysis?.abnormalIndicators.toAbnormalIndicators()

/**
 * Unlike the list resolvers, this returns null when neither object holds a non-blank nutrition,
 * exercise or monitoring entry.
 */
internal fun HealthReportAnalysisData.resolveHealthReportSuggestions(): HealthReportSuggestionsData? =
    suggestions.toSuggestionsData()
        ?: analysis?.suggestions.toSuggestionsData()

/**
 * Order matters: the free-text suggestion comes first, then the individual suggestion texts, then
 * the three structured fields, each under a fixed label. distinctBy on text keeps the first
 * occurrence, so a text repeated later under another label is dropped.
 */
internal fun HealthReportAnalysisData.resolveHealthReportAdviceItems(): List<HealthReportAdviceText> {
    val structuredSuggestions = resolveHealthReportSuggestions()
    return buildList {
        resolveHealthReportSuggest()
            .takeIf { it.isNotBlank() }
            ?.let { add(HealthReportAdviceText("健康建议", it)) }

        (
            suggestions.toSuggestionTexts()
                .takeIf { it.isNotEmpty() }
                ?: analysis?.suggestions.toSuggestionTexts()
            ).forEach { add(HealthReportAdviceText("建议项", it)) }

        structuredSuggestions?.nutrition.validHealthReportText()?.let {
            add(HealthReportAdviceText("饮食建议", it))
        }
        structuredSuggestions?.exercise.validHealthReportText()?.let {
            add(HealthReportAdviceText("运动建议", it))
        }
        structuredSuggestions?.monitoring.validHealthReportText()?.let {
            add(HealthReportAdviceText("定期监测", it))
        }
    }.distinctBy { it.text }
}

/**
 * Example: content "A" with advice texts "B" and "A" gives "A。B". Only when the content and every
 * advice text are blank does a non-blank failReason become the whole text; otherwise that case
 * gives the empty string.
 */
internal fun HealthReportAnalysisData.resolveHealthReportPlaybackText(): String {
    val texts = buildList {
        add(resolveHealthReportContent())
        addAll(resolveHealthReportAdviceItems().map { it.text })
    }.mapNotNull { it.validHealthReportText() }
        .distinct()
        .ifEmpty {
            listOfNotNull(failReason.validHealthReportText())
        }
    return texts.joinToString("。")
}

/**
 * Value and status are joined with "，" and prefixed by the name with "：". For example, name "N",
 * value "7.8" and status "high" give "N：7.8，high". With no name the result is "7.8，high", and with
 * all fields blank it is "".
 */
internal fun HealthReportAbnormalIndicatorData.displayText(): String {
    val safeName = name.validHealthReportText().orEmpty()
    val safeValue = listOfNotNull(
        value.validHealthReportText(),
        status.validHealthReportText()
    ).joinToString(separator = "，")
    return when {
        safeName.isBlank() -> safeValue
        safeValue.isBlank() -> safeName
        else -> "$safeName：$safeValue"
    }
}

/**
 * A bare string becomes a name-only factor. An object takes its name from the first non-blank of
 * name, title, label or text, and its description from description, desc or content. Entries with
 * neither are dropped, and duplicates are matched on the trimmed name and description pair.
 */
private fun JsonElement?.toRiskFactors(): List<HealthReportRiskFactorData> =
    toElements()
        .mapNotNull { element ->
            when {
                element.isTextValue() -> HealthReportRiskFactorData(name = element.asString.validHealthReportText())
                element.isJsonObject -> element.asJsonObject.let { json ->
                    HealthReportRiskFactorData(
                        name = json.text("name")
                            ?: json.text("title")
                            ?: json.text("label")
                            ?: json.text("text"),
                        description = json.text("description")
                            ?: json.text("desc")
                            ?: json.text("content")
                    )
                }

                else -> null
            }
        }
        .filter { it.name.validHealthReportText() != null || it.description.validHealthReportText() != null }
        .distinctBy { it.name.validHealthReportText() to it.description.validHealthReportText() }

/**
 * Deduplicates on the rendered displayText, so two indicators that print the same are merged even
 * if their fields differ.
 */
private fun JsonElement?.toAbnormalIndicators(): List<HealthReportAbnormalIndicatorData> =
    toElements()
        .mapNotNull { element ->
            when {
                element.isTextValue() -> HealthReportAbnormalIndicatorData(
                    name = element.asString.validHealthReportText()
                )

                element.isJsonObject -> element.asJsonObject.let { json ->
                    HealthReportAbnormalIndicatorData(
                        name = json.text("name")
                            ?: json.text("title")
                            ?: json.text("label")
                            ?: json.text("text"),
                        value = json.text("value"),
                        status = json.text("status") ?: json.text("status_text")
                    )
                }

                else -> null
            }
        }
        .filter { it.displayText().isNotBlank() }
        .distinctBy { it.displayText() }

/**
 * A non-object, or an object with all three keys blank, gives null, which lets the caller fall
 * back to the nested analysis.
 */
private fun JsonElement?.toSuggestionsData(): HealthReportSuggestionsData? {
    if (this == null || isJsonNull || !isJsonObject) return null
    return asJsonObject.let { json ->
        HealthReportSuggestionsData(
            nutrition = json.text("nutrition"),
            exercise = json.text("exercise"),
            monitoring = json.text("monitoring")
        )
    }.takeIf { it.hasContent() }
}

/**
 * Object entries use the first non-blank of text, content or suggest, and numbers and nested
 * arrays are skipped.
 */
private fun JsonElement?.toSuggestionTexts(): List<String> =
    toElements()
        .mapNotNull { element ->
            when {
                element.isTextValue() -> element.asString.validHealthReportText()
                element.isJsonObject -> element.asJsonObject.let { json ->
                    json.text("text") ?: json.text("content") ?: json.text("suggest")
                }

                else -> null
            }
        }
        .distinct()

/**
 * Lets every converter accept either a single value or an array. A JSON null and a missing field
 * both give an empty list.
 */
private fun JsonElement?.toElements(): List<JsonElement> = when {
    this == null || isJsonNull -> emptyList()
    isJsonArray -> asJsonArray.toList()
    else -> listOf(this)
}

private fun JsonElement.isTextValue(): Boolean =
    isJsonPrimitive && asJsonPrimitive.isString && asString.validHealthReportText() != null

/**
 * Only string primitives count, so a numeric JSON value such as 7.8 under the key yields null
 * here.
 */
private fun JsonObject.text(key: String): String? =
    get(key)
        ?.takeIf { !it.isJsonNull && it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
        ?.validHealthReportText()

private fun HealthReportSuggestionsData.hasContent(): Boolean =
    listOf(nutrition, exercise, monitoring).any { it.validHealthReportText() != null }

// Trimmed text, or null when missing or blank.
private fun String?.validHealthReportText(): String? = this?.trim()?.takeIf { it.isNotBlank() }
