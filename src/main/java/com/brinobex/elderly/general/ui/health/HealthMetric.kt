/*
 * Holds one health reading: a text value and unit, an icon id and an optional note.
 */
package com.brinobex.elderly.general.ui.health

data class HealthMetric(
    val name: String,
    val value: String,
    val unit: String,
    val iconRes: Int,
    val note: String? = null
)
