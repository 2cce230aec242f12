/*
 * Pairs a list of call-role presets with an otherOnly flag.
 */
package com.brinobex.elderly.general.ui.aifamily.view

data class AiFamilyCallRoleChoices(
    val presets: List<AiFamilyCallRoleOption>,
    val otherOnly: Boolean
)
