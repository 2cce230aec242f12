/*
 * Holds an optional message and an optional route, both null by default.
 */
package com.brinobex.elderly.general.intent

data class ModelIntentResult(
    val message: String? = null,
    val route: String? = null
)
