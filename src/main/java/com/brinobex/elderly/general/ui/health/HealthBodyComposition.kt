/*
 * Holds body-composition display values as ready-made strings plus an icon resource id.
 */
package com.brinobex.elderly.general.ui.health

data class HealthBodyComposition(
    val name: String,
    val weightValue: String,
    val weightUnit: String,
    val bmiLabel: String,
    val bmiValue: String,
    val iconRes: Int,
)
