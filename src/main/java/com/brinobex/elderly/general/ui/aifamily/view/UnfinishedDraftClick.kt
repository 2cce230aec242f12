/*
 * Binds one draft role item to the continue-draft callback so it can be remembered and passed as a
 * no-argument click handler.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

internal class UnfinishedDraftClick(
    private val onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    private val item: ElderV7FamilyRoleItem,
) : () -> Unit {
    override fun invoke() {
        onContinueDraftClick(item)
    }
}
