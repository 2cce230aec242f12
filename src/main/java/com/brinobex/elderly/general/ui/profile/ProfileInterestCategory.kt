/*
 * Interest group with a fallback name, holding its options.
 */
package com.brinobex.elderly.general.ui.profile

data class ProfileInterestCategory(
    val id: Int,
    val name: String,
    val options: List<ProfileInterestOption>
)
