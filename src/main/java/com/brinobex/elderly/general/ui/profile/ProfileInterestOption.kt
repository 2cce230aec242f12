/*
 * Selectable interest; names built from responses are trimmed and non-blank.
 */
package com.brinobex.elderly.general.ui.profile

data class ProfileInterestOption(
    val id: Int,
    val name: String
)
