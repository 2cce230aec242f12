/*
 * Pairs a button label with its click handler; enabled defaults true.
 */
package com.brinobex.elderly.general.ui.widget

data class ElderBottomDialogAction(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true
)
