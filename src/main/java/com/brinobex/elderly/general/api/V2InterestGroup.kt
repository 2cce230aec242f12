/*
 * Groups interest options under one parent that has a name and a code.
 */
package com.brinobex.elderly.general.api

data class V2InterestGroup(
    val id: Int? = null,
    val name: String? = null,
    val code: String? = null,
    val children: List<V2InterestOption>? = null
)
