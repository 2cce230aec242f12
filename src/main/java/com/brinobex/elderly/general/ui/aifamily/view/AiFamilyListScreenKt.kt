/*
 * Declares private composables, callable only within this file, that take tag text with its two
 * colors, or a family role item with a click callback.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

@Composable
private fun AiFamilyTag(
    text: String,
    textColor: Color,
    backgroundColor: Color,
) {
}

@Composable
private fun AiFamilyUnfinishedAvatar() {
}

@Composable
private fun AiFamilyUnfinishedCard(
    item: ElderV7FamilyRoleItem,
    onClick: () -> Unit,
) {
}
