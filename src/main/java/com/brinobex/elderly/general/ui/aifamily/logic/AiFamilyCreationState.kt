/*
 * Holds whether creation is submitting and an optional message to show.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

data class AiFamilyCreationState(
    val submitting: Boolean = false,
    val message: String? = null,
)
