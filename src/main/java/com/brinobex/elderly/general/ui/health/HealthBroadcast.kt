/*
 * The dashboard's broadcast card: a title and the text the voice broadcast reads out.
 */
package com.brinobex.elderly.general.ui.health

data class HealthBroadcast(
    val title: String,
    val content: String,
)
