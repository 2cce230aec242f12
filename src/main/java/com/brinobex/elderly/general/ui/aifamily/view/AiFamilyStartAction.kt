/*
 * A closed set of next steps; only ContinueDraft carries data, the draft role item to resume.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

// AI 家庭流程的下一步动作
sealed interface AiFamilyStartAction {
    data object UseQuota : AiFamilyStartAction
    data object StartCreationAfterPurchase : AiFamilyStartAction
    data class ContinueDraft(val item: ElderV7FamilyRoleItem) : AiFamilyStartAction
}
