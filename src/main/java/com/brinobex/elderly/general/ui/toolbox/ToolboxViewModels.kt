/*
 * Gives the trimmed exception message, or the fallback when it is null or blank.
 */
package com.brinobex.elderly.general.ui.toolbox

internal fun Throwable.userMessage(fallback: String): String {
    return message?.trim()?.takeIf { it.isNotBlank() } ?: fallback
}
