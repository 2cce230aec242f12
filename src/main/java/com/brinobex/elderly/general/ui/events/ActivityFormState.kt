/*
 * Immutable input values of the activity registration form, starting empty and not agreed.
 */
package com.brinobex.elderly.general.ui.events

data class ActivityFormState(
    val name: String = "",
    val birthday: String = "",
    val sex: Int? = null,
    val community: String = "",
    val agreed: Boolean = false
)
