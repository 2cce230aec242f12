/*
 * Holds a medical history as two optional string lists, label and other.
 */
package com.brinobex.elderly.general.api

data class MedicalHistoryData(
    val label: List<String>? = null,
    val other: List<String>? = null,
)
