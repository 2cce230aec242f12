/*
 * One interest option; selected stays null when that key is absent.
 */
package com.brinobex.elderly.general.api

data class V2InterestOption(
    val id: Int? = null,
    val name: String? = null,
    val code: String? = null,
    val selected: Boolean? = null
)
